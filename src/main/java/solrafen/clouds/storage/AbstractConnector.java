package solrafen.clouds.storage;

import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.StorageSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the storage connectors.
 * 
 * @param <R>
 *            what a download returns
 * @param <E>
 *            what the storage operations throw
 */
public abstract class AbstractConnector<R, E extends Exception> implements RemoteSession
{
	private static final Logger				sLog			= LoggerFactory.getLogger(AbstractConnector.class);

	/**
	 * Streams handed out by prepareStreamMonitoring, halted on disconnect unless closed by then.
	 */
	private final Set<ProgressMonitoredIS>	mOpenStreams	= ConcurrentHashMap.newKeySet();

	private JobExecutor						mBrowseExecutor;

	public abstract StorageConfig getServiceConfig();

	public abstract StorageSpec getStorageSpec();

	public abstract AbstractBrowseSession createBrowseSession();

	protected abstract JobExecutor createBrowseExecutor();

	public abstract JobRetryHandler getJobRetryHandler();

	/**
	 * Writes pLength bytes of the file from pOffset on into pOutputStream.
	 */
	public abstract R download(URI pUri, Long pOffset, Long pLength, OutputStream pOutputStream) throws E;

	/**
	 * Null when the path does not exist.
	 */
	public abstract FileInfo getFileInfo(URI pUri) throws Exception;

	/**
	 * Runs the task, again as long as the retry handler agrees.
	 */
	public abstract <V> V executeWithRetry(Callable<V> pTask) throws E;

	/**
	 * The base has nothing to set up; subclasses open the storage and call this first.
	 */
	public void connect() throws Exception
	{
	}

	/**
	 * Halts the monitored streams still open and shuts the browse executor down.
	 */
	public boolean disconnect()
	{
		for (ProgressMonitoredIS is : mOpenStreams)
		{
			if (!is.isClosed())
			{
				if (sLog.isDebugEnabled())
					sLog.debug("Halting open stream [" + is + "] on disconnect");
				is.getWatcher().halt();
			}
			mOpenStreams.remove(is);
		}
		JobExecutor executor;
		synchronized (this)
		{
			executor = mBrowseExecutor;
			mBrowseExecutor = null;
		}
		if (executor != null)
			executor.shutdown();
		return true;
	}

	/**
	 * The executor of the browse operations, made on the first call.
	 */
	public synchronized JobExecutor getOrCreateBrowseExecutor()
	{
		if (mBrowseExecutor == null)
			mBrowseExecutor = createBrowseExecutor();
		return mBrowseExecutor;
	}

	/**
	 * Registers a ProgressMonitoredIS so that disconnect() halts it while it is open, and returns
	 * it. Any other stream is returned as it is.
	 */
	protected InputStream prepareStreamMonitoring(InputStream pStream, long pLength)
	{
		if (pStream instanceof ProgressMonitoredIS)
		{
			mOpenStreams.removeIf(ProgressMonitoredIS::isClosed);
			mOpenStreams.add((ProgressMonitoredIS) pStream);
			if (sLog.isTraceEnabled())
				sLog.trace("Monitoring stream of [" + pLength + "] bytes, [" + mOpenStreams.size() + "] open");
		}
		return pStream;
	}
}
