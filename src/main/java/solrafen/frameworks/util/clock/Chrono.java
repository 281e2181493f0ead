/*
 * Measures time since construction with System.nanoTime, which does not follow the wall clock.
 */
package solrafen.frameworks.util.clock;

/**
 * Stopwatch started when made.
 */
public class Chrono
{
	private final long mStartNanos;

	public Chrono()
	{
		mStartNanos = System.nanoTime();
	}

	public long elapsedMillis()
	{
		return (System.nanoTime() - mStartNanos) / 1000000L;
	}
}
