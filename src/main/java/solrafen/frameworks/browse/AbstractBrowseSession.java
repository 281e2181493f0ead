package solrafen.frameworks.browse;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * The browse operations a storage offers on its files and directories. Every failure is reported
 * as a {@link BrowseException}.
 */
public abstract class AbstractBrowseSession {

	/**
	 * @return the capabilities of the storage, as a ':' separated list
	 */
	public abstract String remoteInfo(URI pUri) throws BrowseException;

	/**
	 * Lists a directory (its entries) or a file (the file alone), keeping what the filters match.
	 */
	public abstract RemoteLs remoteLs(URI pUri, FileSet pFilters) throws BrowseException;

	/**
	 * Lists from the marker on; a recursive listing holds every entry of the tree.
	 */
	public abstract RemoteLs remoteLsBatch(URI pUri, String pMarker, boolean pRecursive,
			boolean pMeta) throws BrowseException;

	public abstract HasDu remoteDu(URI pUri, FileSet pFilters) throws BrowseException;

	public abstract RemoteLs remoteStat(URI pUri, boolean pMeta) throws BrowseException;

	public abstract boolean remoteMkdir(URI pUri, boolean pCreateParents, StatTimes pStamps)
			throws BrowseException;

	public abstract void remoteRm(URI pUri, boolean pForce) throws BrowseException;

	public abstract String remoteDf(URI pUri) throws BrowseException;

	public abstract String remoteMd5sum(URI pUri) throws BrowseException;

	/**
	 * Reads pLen bytes from pOffset into the buffer and returns it.
	 */
	public abstract DataBuffer remoteRead(URI pUri, DataBuffer pBuffer, long pOffset, int pLen)
			throws BrowseException;

	/**
	 * Creates the file with the buffer's content.
	 */
	public abstract void remoteCreate(URI pUri, DataBuffer pBuffer, StatTimes pStamps,
			Map<String, Object> pMetadata) throws BrowseException;

	public abstract void remoteCp(URI[] pSources, URI pDest) throws BrowseException;

	public abstract void remoteMv(URI[] pSources, URI pDest) throws BrowseException;

	/**
	 * A {@link BrowseException} is returned as it is; an {@link IOException} becomes
	 * {@link BrowseErrCode#IO_ERROR}, anything else {@link BrowseErrCode#SESSION_OPERATION_ERROR},
	 * with the operation in the message and the exception as the cause.
	 */
	protected BrowseException toBrowseException(String pOperation, Exception pEx) {
		if (pEx instanceof BrowseException) {
			return (BrowseException) pEx;
		}

		BrowseErrCode code = (pEx instanceof IOException) ? BrowseErrCode.IO_ERROR
				: BrowseErrCode.SESSION_OPERATION_ERROR;
		String msg = (pEx == null) ? pOperation : pOperation + ": " + pEx.getMessage();
		return new BrowseException(code, msg, pEx);
	}
}
