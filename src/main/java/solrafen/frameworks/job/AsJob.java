package solrafen.frameworks.job;

import java.util.concurrent.Callable;

/**
 * Marks a callable that is a step of a transfer (a starter, a finisher, a read).
 */
public interface AsJob<V> extends Callable<V> {
}
