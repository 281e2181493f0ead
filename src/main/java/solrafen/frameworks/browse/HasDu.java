package solrafen.frameworks.browse;

/**
 * Anything that can report its disk usage.
 */
public interface HasDu {

	RemoteDu getDu();
}
