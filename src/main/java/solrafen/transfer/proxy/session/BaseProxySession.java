package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransferConfigurator;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

/**
 * A proxy session on one remote storage: it creates and connects the remote session, and runs
 * browse requests, uploads and downloads on it.
 */
public abstract class BaseProxySession {

	/**
	 * A browse operation run against the session's browse session.
	 */
	public interface BrowseRequest<V> {
		V run(AbstractBrowseSession pSession) throws BrowseException;
	}

	/**
	 * An upload and how the configurator cut it.
	 */
	public static class ConfiguredUpload {

		private final TrapTransfer mTransfer;
		private final GatheringUpload mGathering;

		public ConfiguredUpload(TrapTransfer pTransfer, GatheringUpload pGathering) {
			mTransfer = pTransfer;
			mGathering = pGathering;
		}

		public TrapTransfer getTransfer() {
			return mTransfer;
		}

		public GatheringUpload getGatheringUpload() {
			return mGathering;
		}
	}

	private final SessionConfig mConfig;
	private final AbstractConnector<?, ?> mRemoteSession;
	private AbstractBrowseSession mBrowseSession;

	public BaseProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties)
			throws InvalidRequestException {
		mConfig = pConfig == null ? new SessionConfig() : pConfig;
		AbstractConnector<?, ?> remote = null;
		try {
			remote = createRemoteSession(pKey);
			remote.connect();
		} catch (InvalidRequestException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
					"Unable to start " + getSessionName() + " session: " + e.getMessage(), e);
		}
		mRemoteSession = remote;
	}

	protected abstract AbstractConnector<?, ?> createRemoteSession(SessionKey pKey) throws InvalidRequestException;

	protected abstract String getSessionName();

	protected abstract ErrorTranslator getErrorTranslator();

	protected abstract UploadStrategy createUploadStrategy(ConfiguredUpload pUpload);

	protected AbstractConnector<?, ?> getRemoteSession() {
		return mRemoteSession;
	}

	/**
	 * The URI of a command as the remote session addresses it: the URI itself unless the session
	 * type maps it.
	 */
	public URI toRemoteUri(URI pUri) {
		return pUri;
	}

	/**
	 * The effective properties of the remote session.
	 */
	public Properties getProperties() {
		return mRemoteSession.getServiceConfig().toProperties();
	}

	/**
	 * An executor of its own for each transfer; the upload strategy shuts it down.
	 */
	protected JobExecutor getTransferExecutor(TrapTransfer pTransfer) {
		return new ThreadedJobExecutor(-1, getSessionName() + "-transfer-" + pTransfer.getId(),
				mConfig.getTransferThreadCount());
	}

	/**
	 * Runs the request on the connector's browse executor with the connector's retries; a
	 * BrowseException reaches the caller as itself.
	 */
	public <V> V browse(BrowseRequest<V> pRequest) throws BrowseException, TrapException {
		try {
			return mRemoteSession.getOrCreateBrowseExecutor()
					.submit(() -> mRemoteSession.executeWithRetry(() -> pRequest.run(getBrowseSession()))).get();
		} catch (Exception e) {
			BrowseException be = find(e, BrowseException.class);
			if (be != null) {
				throw be;
			}
			throw toTrapException(e);
		}
	}

	private synchronized AbstractBrowseSession getBrowseSession() {
		if (mBrowseSession == null) {
			mBrowseSession = mRemoteSession.createBrowseSession();
		}
		return mBrowseSession;
	}

	public void upload(TrapTransfer pTransfer, InputStream pData) throws TrapException {
		GatheringUpload gathering = TrapTransferConfigurator.configureUpload(
				mRemoteSession.getServiceConfig().getTransferConfig(), mRemoteSession.getStorageSpec(), pTransfer);
		try {
			createUploadStrategy(new ConfiguredUpload(pTransfer, gathering)).upload(pData);
		} catch (Exception e) {
			throw toTrapException(e);
		}
	}

	public void download(URI pUri, OutputStream pOut) throws BrowseException, TrapException {
		FileInfo info;
		try {
			info = mRemoteSession.getFileInfo(pUri);
		} catch (Exception e) {
			throw toTrapException(e);
		}
		if (info == null) {
			throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such file [" + pUri.getPath() + "]");
		}
		try {
			BaseJob.asCallable(new BaseReadJob(mRemoteSession, pUri, 0, info.getLength(), pOut),
					mRemoteSession.getJobRetryHandler()).call();
		} catch (Exception e) {
			throw toTrapException(e);
		}
	}

	public void close() {
		mRemoteSession.disconnect();
	}

	private static <T extends Throwable> T find(Throwable pT, Class<T> pType) {
		for (Throwable t = pT; t != null; t = t.getCause()) {
			if (pType.isInstance(t)) {
				return pType.cast(t);
			}
		}
		return null;
	}

	/**
	 * A TrapException in the cause chain is reported as it is; else the failure, without the
	 * executor's wrapper, goes through the session's translator.
	 */
	private TrapException toTrapException(Exception pE) {
		TrapException te = find(pE, TrapException.class);
		if (te != null) {
			return te;
		}
		Throwable cause = pE instanceof ExecutionException && pE.getCause() != null ? pE.getCause() : pE;
		Throwable t = getErrorTranslator().translate(cause);
		if (t instanceof TrapException) {
			return (TrapException) t;
		}
		return new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(cause), cause);
	}
}
