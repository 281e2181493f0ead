/*
 * HdfsBrowseSession carries out the browse framework's file operations on an HDFS FileSystem that
 * it gets from the connector on each call. Each operation turns the URI into a Path with
 * HdfsUtils.createPath, calls the filesystem, and passes any failure through toBrowseException,
 * which unwraps IOExceptions and gives missing paths and non-empty directories their own error
 * codes. File content moves through the connector's download and upload, while remoteDf reads
 * cluster status through DfsWrapper.getStatus, which runs as the admin user. A move first collects
 * every existence check and source/target pair, then renames each pair, creating missing target
 * parents in a retry loop.
 */
package solrafen.clouds.hadoop;

import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.HasDu;
import solrafen.frameworks.browse.RemoteDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsBrowseSession extends AbstractBrowseSession {

    final static Logger sLog = LoggerFactory.getLogger(HdfsBrowseSession.class);

    /**
     * Supplies the filesystem, the service config (partial extension, directory permission,
     * symlink flag), file transfers, timestamp updates and the DfsWrapper; nothing from it is
     * cached in this session.
     */
    private final BaseHdfsConnector mConnector;

    /**
     * Creates and configures a new {@link HdfsBrowseSession} with the
     * specified {@link HdfsConnector}.
     *
     * @param pConnector - {@link HdfsConnector}
     */
    public HdfsBrowseSession(BaseHdfsConnector pConnector) {
        mConnector = pConnector;
    }

    FileSystem getFileSystem() {
        return mConnector.getFileSystem();
    }

    /**
     * Uses the exception's own message, so the text is "Exception in [op]: " followed by whatever
     * getMessage returns, which may be null.
     */
    private String getErrorMessage(String pOperation, Exception pEx) {
        return "Exception in [" + pOperation + "]: " + pEx.getMessage();
    }

    private String getErrorMessage(String pOperation, String pMsg) {
        return "Exception in [" + pOperation + "]: " + pMsg;
    }

    /**
     * Used when the error code is already known, so no exception-type mapping takes place; the
     * operation name is logged at debug level and also ends up in the message prefix.
     */
    private BrowseException toBrowseException(String pOperation,
            BrowseErrCode pBrowseErrCode, String pMsg) {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Handling error for operation [" + pOperation
                    + "]: " + pMsg);
        }

        return new BrowseException(pBrowseErrCode, getErrorMessage(pOperation,
                pMsg));
    }

    /**
     * IOExceptions are first replaced by the result of HdfsUtils.unwrapIO, and that result, not
     * the original, is what the type checks see. A not-found gives NO_SUCH_FILE_OR_DIRECTORY, a
     * non-empty directory gives DIRECTORY_NOT_EMPTY, and anything else goes to the superclass
     * mapping.
     */
    @Override
    protected BrowseException toBrowseException(String pOperation, Exception pEx) {

        if (sLog.isDebugEnabled()) {
            sLog.debug("Handling exception for operation [" + pOperation
                    + "]: " + pEx, pEx);
        }

        if (pEx instanceof IOException) {
            pEx = HdfsUtils.unwrapIO((IOException) pEx);
        }

        if (pEx instanceof FileNotFoundException) {
            return new BrowseException(
                    BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, pOperation, pEx);
        }

        if (pEx instanceof PathIsNotEmptyDirectoryException) {
            return new BrowseException(
                    BrowseErrCode.DIRECTORY_NOT_EMPTY, pOperation, pEx);
        }

        return super.toBrowseException(pOperation, pEx);
    }

    /**
     * This one config flag changes both the capability string from remoteInfo and the way remoteDu
     * measures directories.
     */
    public boolean isSymlinkSupported() {
        return mConnector.getServiceConfig().isSymlinkSupport();
    }

    @Override
    public String remoteInfo(URI pUri) throws BrowseException {
        // The URI is not consulted; for example, with symlink support the result is
        // "as_ls:as_rm:as_du:as_mkdir:as_mv:as_lnk", and without it the ":as_lnk" suffix is
        // absent.
        return "as_ls:as_rm:as_du:as_mkdir:as_mv"
                + (isSymlinkSupported() ? ":as_lnk" : "");
    }

    /**
     * Lets IOException escape so that each caller can decide whether a not-found means a missing
     * parent or a missing path.
     */
    private RemoteFile internalStat(URI pUri, Path pPath) throws IOException {
        FileStatus stats = getFileSystem().getFileStatus(pPath);
        return new RemoteFile(pUri, HdfsModelMapper.toFileInfo(stats));
    }

    /**
     * Turns existence checks into a null test: null means not found after unwrapping, and any
     * other failure becomes a BrowseException labelled with pOp.
     */
    private FileStatus stats(Path pPath, String pOp) throws BrowseException {
        try {
            return getFileSystem().getFileStatus(pPath);
        } catch (IOException ex) {
            ex = HdfsUtils.unwrapIO(ex);
            if (ex instanceof FileNotFoundException) {
                return null;
            }
            throw toBrowseException(pOp, ex);
        }
    }

    /**
     * Verifies that the parent directory of the specified path exists.
     *
     * @param pOp operation name used in error reports
     * @throws BrowseException if the parent is missing or cannot be inspected
     */
    private void checkParentDirectory(Path path, String pOp)
            throws BrowseException {

        // Succeeds silently when the parent exists, leaving the caller to report its own error; a
        // missing parent gives NO_PARENT_DIRECTORY and any other failure gives IO_ERROR.
        try {
            getFileSystem().getFileStatus(path.getParent());
            return;
        } catch (IOException ex) {
            ex = HdfsUtils.unwrapIO(ex);
            if (ex instanceof FileNotFoundException) {
                throw toBrowseException(pOp,
                        BrowseErrCode.NO_PARENT_DIRECTORY, ex.getMessage());
            } else {
                throw toBrowseException(pOp,
                        BrowseErrCode.IO_ERROR, ex.getMessage());
            }
        }
    }

    private void setTimes(Path f, StatTimes pStamps) throws IOException {
        mConnector.setTimes(f, pStamps);
    }

    @Override
    public RemoteLs remoteLs(URI pUri, FileSet pFilters) throws BrowseException {

        // The path is built outside the try block so the not-found handler can check its parent.
        Path path = HdfsUtils.createPath(pUri);
        try {
            FileStatus[] list = null;
            RemoteFile stat = internalStat(pUri, path);

            // Only directories are listed; for a plain file the list stays null and toRemoteLs
            // gets just the file's own stat.
            if (stat.getFileInfo().isDirectory()) {
                list = getFileSystem().listStatus(path);
            }

            return HdfsModelMapper.toRemoteLs(pUri, stat, list).filter(pFilters);
        } catch (IOException ex) {
            ex = HdfsUtils.unwrapIO(ex);
            // If the parent is missing, NO_PARENT_DIRECTORY is thrown here; otherwise control
            // falls through and the not-found becomes NO_SUCH_FILE_OR_DIRECTORY.
            if (ex instanceof FileNotFoundException) {
                checkParentDirectory(path, "remoteLs");
            }

            throw toBrowseException("remoteLs", ex);
        } catch (Exception ex) {
            throw toBrowseException("remoteLs", ex);
        }
    }

    /**
     * Builds a depth-first, pre-order listing: each entry is added before its own contents. For
     * example, if /a holds directory b, which holds file c, the list becomes [b, c]. Each
     * directory costs one more remoteLs round trip.
     */
    void recursiveLs(RemoteLs pParent, ArrayList<RemoteFile> pList)
            throws BrowseException {
        RemoteFile[] files = pParent.getRemoteFiles();

        for (RemoteFile child : files) {
            pList.add(child);

            if (child.getFileInfo().isDirectory()) {
                RemoteLs childls = remoteLs(child.getURI(), null);
                recursiveLs(childls, pList);
            }
        }
    }

    @Override
    public RemoteLs remoteLsBatch(URI pUri, String pMarker, boolean pRecursive,
            boolean pMeta) throws BrowseException {
        RemoteLs result = remoteLs(pUri, null);

        // Only a recursive request on a directory is flattened; the new RemoteLs keeps the
        // original URI and target file but replaces the immediate children with the whole tree.
        if (pRecursive && result.isDirectory()) {
            ArrayList<RemoteFile> list = new ArrayList<RemoteFile>();
            recursiveLs(result, list);
            result = new RemoteLs(result.getURI(), result.getTargetFile(), list);
        }

        return result;
    }

    @Override
    public HasDu remoteDu(URI pUri, FileSet pFilters) throws BrowseException {
        try {
            // A null here means the path does not exist, because stats turns not-found into null
            // instead of throwing.
            FileStatus stats = stats(HdfsUtils.createPath(pUri), "remoteDu");
            if (stats == null) {
                throw toBrowseException("remoteDu",
										BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
										"Not found [" + pUri.getPath() + "]");
            }

            if (stats.isFile()) {
                return RemoteDu.withFile(stats.getLen());
            }
            else if (isSymlinkSupported()) {
                // With symlink support, the full recursive listing is returned as the HasDu result
                // in place of a ContentSummary.
                return remoteLsBatch(pUri, null, true, false);
            } else {
                ContentSummary cs = getFileSystem().getContentSummary(
                        HdfsUtils.createPath(pUri));

                // Link count does not exist on HDFS
                return RemoteDu.withDirectory(cs.getLength(),
                        cs.getFileCount(), cs.getDirectoryCount(), 0);
            }

        } catch (Exception ex) {
            throw toBrowseException("remoteDu", ex);
        }
    }

    @Override
    public RemoteLs remoteStat(URI pUri, boolean pMeta)
            throws BrowseException {

        Path path = HdfsUtils.createPath(pUri);

        try {
            // Stat only, never a listing: toRemoteLs below is passed a null child list even for
            // directories.
            RemoteFile stat = internalStat(pUri, path);

            String partialExt = mConnector.getServiceConfig().getPartialExtension();

            // report partial file on stat
            if (HdfsConnector.isPartialFile(stat, partialExt)) {
                // TODO: calculate total size and return a RemoteFile with that file name and size
                // PROBLEM: we cannot rename a partial file to be a complete one
            }

            return HdfsModelMapper.toRemoteLs(pUri, stat, null);

        } catch (IOException ex) {
            // Uses the same missing-parent check as remoteLs, so a stat on a path whose parent is
            // absent reports NO_PARENT_DIRECTORY.
            ex = HdfsUtils.unwrapIO(ex);
            if (ex instanceof FileNotFoundException) {
                checkParentDirectory(path, "RemoteStat");
            }
            throw toBrowseException("RemoteStat", ex);
        } catch (Exception ex) {
            throw toBrowseException("RemoteStat", ex);
        }
    }

    @Override
    public boolean remoteMkdir(URI pUri, boolean pCreateParents,
            StatTimes pStamps) throws BrowseException {

        boolean result = false;
        Path f = HdfsUtils.createPath(pUri);
        
        try {
            // Without pCreateParents, the parent must already exist; mkdirs would otherwise create
            // the whole chain silently.
            if (!pCreateParents) {
                checkParentDirectory(f, "remoteMkdir");
            }

            result = getFileSystem().mkdirs(f,
            		mConnector.getServiceConfig().getDirPermission());
            
            // Timestamps are applied only when mkdirs reports success.
            if (result && pStamps != null)
            	setTimes(f, pStamps);

            return result;
        } catch (IOException io) {
            throw toBrowseException(getErrorMessage("mkdir", io), io);
        }
    }

    @Override
    public void remoteRm(URI pUri, boolean pForce) throws BrowseException {

        try {
        	Path del = HdfsUtils.createPath(pUri);
        	
        	// when removing a partial file, also remove its parts folder
        	String dotPartial = mConnector.getServiceConfig().getPartialExtension();
        	// The length check keeps an empty configured extension from matching every name. For
        	// example, with extension ".partial", deleting /d/x.bin.partial strips it to /d/x.bin,
        	// and the part folder that HdfsMultiparts derives from /d/x.bin is deleted recursively
        	// before the file itself.
        	if (dotPartial.length() > 0 && del.getName().endsWith(dotPartial)) {
        		FileStatus stats = stats(del, "remoteRm");
        		if (stats != null && stats.isFile()) {
        			Path file = new Path(del.getParent(), 
        					del.getName().substring(0, del.getName().length() - dotPartial.length()));
        			getFileSystem().delete(HdfsMultiparts.toPartFolder(file), true);
        		}
        	}
        	
            // A false return from delete is turned into NO_SUCH_FILE_OR_DIRECTORY only when a
            // fresh stat finds the path absent.
            if (!getFileSystem().delete(del, pForce)) {
                if (stats(del, "remoteRm") == null) {
                    throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                            "remoteRm");
                }
            }
        } catch (IOException io) {
            throw toBrowseException(getErrorMessage("remoteRm", io), io);
        }
    }

    @Override
    public String remoteDf(URI pUri) throws BrowseException {
        // No wrapper means the connector has no privileged access, and the empty string takes the
        // place of a status report.
        DfsWrapper w = mConnector.getDfsWrapper();
        if (w == null)
            return ""; // no privileges

        try {
            FsStatus status = w.getStatus(HdfsUtils.createPath(pUri));
            // For example, capacity 100, used 40 and remaining 60 produce
            // "cap/used/rem=100/40/60".
            return "cap/used/rem=" + status.getCapacity() + "/" + status.getUsed()
                    + "/" + status.getRemaining();
        } catch (IOException io) {
            throw toBrowseException(getErrorMessage("remoteDf", io), io);
        }
    }

    @Override
    public String remoteMd5sum(URI pUri) throws BrowseException {
        try {
            // Returns the string form of the filesystem's FileChecksum for the path.
            return getFileSystem().getFileChecksum(HdfsUtils.createPath(pUri)).toString();
        } catch (IOException io) {
            throw toBrowseException(getErrorMessage("remoteMd5", io), io);
        }
    }

    @Override
    public DataBuffer remoteRead(URI pUri, DataBuffer pBuffer, long pOffset,
            int pLen) throws BrowseException {
        
        if (pBuffer == null) {
            throw new IllegalArgumentException("Cannot read into null buffer!");
        }
        // The buffer is cleared first, so it holds only the bytes from this download and none from
        // its previous use.
        pBuffer.clear();

        OutputStream os = null;

        try {
            os = pBuffer.openOutputStream();

            // Reads pLen bytes starting at pOffset straight into the buffer's output stream
            // through the connector.
            mConnector.download(pUri, pOffset, (long) pLen, os);
        } catch (OutOfMemoryError t) {
            throw new BrowseException(BrowseErrCode.OUT_OF_MEMORY,
                    "Failed to allocate buffer during download.", t);
        } 
        catch (Exception ex) {
            throw toBrowseException("remoteRead", ex);
        } finally {
            // The stream is always closed, even after a failure; an error on close is ignored so
            // it cannot hide the original exception.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {/* ok */}
            }
        }

        return pBuffer;
    }

    @Override
    public void remoteCreate(URI pUri, DataBuffer pBuffer, StatTimes pStamps,
            Map<String, Object> pMetadata) throws BrowseException {

        try {
            Path f = HdfsUtils.createPath(pUri);
            // The parent directories are created with the configured permission before the upload,
            // so a write into a new folder does not fail for lack of a parent.
            getFileSystem().mkdirs(f.getParent(),
            		mConnector.getServiceConfig().getDirPermission());
            
            mConnector.upload(pBuffer.openInputStream(), pUri, pBuffer.getLength(), false);
            
            // Times are set after the upload, so the upload's own writes cannot replace them.
            if (pStamps != null)
            	setTimes(f, pStamps);

        } catch (Exception ex) {
            throw toBrowseException("remoteCreate", ex);
        }
    }

    @Override
    public void remoteCp(URI[] pSources, URI pDest) throws BrowseException {
    	// Copy is always refused with SESSION_OPERATION_ERROR.
    	throw toBrowseException("cp", BrowseErrCode.SESSION_OPERATION_ERROR, "not implemented");
    }

    @Override
    public void remoteMv(URI[] pSources, URI pDest) throws BrowseException {
        copyOrMove(pSources, pDest, true);
    }

    private void doRename(Path srcPath, Path targetPath) throws BrowseException {

        final String operation = "remoteMv";

        if (sLog.isDebugEnabled()) {
            sLog.debug("do-rename from [" + srcPath + "] to [" + targetPath + "]");
        }

        // Exits only by break or by a throw. A rename that returns false fails if the target
        // exists, stops quietly if the target's parent exists, and otherwise creates the parent
        // and tries again. A FileNotFoundException also creates the parent and retries.
        while (true) {
            try {
                if (!getFileSystem().rename(srcPath, targetPath)) {

                    // was it already a valid destination?
                    if (stats(targetPath, operation) != null) {
                        throw new BrowseException(BrowseErrCode.PATH_ALREADY_EXISTS, operation);
                    }

                    // parent exists, nothing more to try
                    if (stats(targetPath.getParent(), operation) != null) {
                        break;
                    }

                    try {
                        // missing parent folder, try creating it
                        getFileSystem().mkdirs(targetPath.getParent());
                    } catch (IOException ex1) {
                        throw toBrowseException(operation, ex1);
                    }
                } else {
                    break;
                }

            } catch (IOException io) {
                if (io instanceof FileNotFoundException) {
                    try {
                        // missing parent folder, try creating it
                        getFileSystem().mkdirs(targetPath.getParent());
                    } catch (IOException ex1) {
                        throw toBrowseException(operation, ex1);
                    }
                } else {
                    throw toBrowseException(operation, io);
                }
            }
        }
    }

    private void doCopyOrMove(Path srcPath, Path targetPath, boolean pIsMove)
            throws BrowseException {
        // Copy requests do nothing here, since remoteCp throws before it reaches this code; only
        // moves are renamed.
        if (!pIsMove) {
            // should never happen...
            return;
        }

        doRename(srcPath, targetPath);
    }

    private Path cpmvPath(Path pParent, String pChild, boolean pIsMove)
            throws BrowseException {
        // For example, parent /d and child "x" give /d/x. For a move, an existing file there is
        // rejected, while an existing directory is accepted as the rename target.
        Path result = new Path(pParent, pChild);
        if (pIsMove) {
            final String operation = pIsMove ? "remoteMv" : "remoteCp";

            FileStatus stats = stats(result, operation);
            if (stats != null && stats.isFile()) {
                throw toBrowseException(operation, BrowseErrCode.PATH_ALREADY_EXISTS,
                        "Destination path [" + result.toUri().getPath() + "] is an existing file");
            }
        }

        return result;
    }

    private void copyOrMove(URI[] pSources, URI pDest, boolean pIsMove)
            throws BrowseException {

        if (pSources == null) {
            return;
        }

        final String operation = pIsMove ? "remoteMv" : "remoteCp";

        Path destPath = HdfsUtils.createPath(pDest);
        // A null dstStat means the destination does not exist yet; that decides between a file
        // target and a directory target below.
        FileStatus dstStat = stats(destPath, operation);

        if (sLog.isDebugEnabled()) {
            sLog.debug("copyOrMove [" + operation + "] from " + Arrays.toString(pSources)
                    + " to [" + destPath + "] with status [" + dstStat + "]");
        }

        if (dstStat != null && dstStat.isFile()) {
            throw toBrowseException(operation, BrowseErrCode.PATH_ALREADY_EXISTS,
                    "Destination path is an existing file");
        }

        // if > 1 or exists must be a folder, if does not exist is a file target
        boolean destIsDir = (pSources.length > 1 || dstStat != null);

        FileStatus[] sourcesStats = new FileStatus[pSources.length];

        // All sources are checked before anything is renamed, so one missing source aborts the
        // whole move with nothing changed.
        for (int i = 0; i < pSources.length; ++i) {
            Path srcPath = HdfsUtils.createPath(pSources[i]);

            //TODO: use a pool/batch to control concurrency!
            sourcesStats[i] = stats(srcPath, operation);
            if (sourcesStats[i] == null) {
                throw toBrowseException(operation, BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                        "Path [" + srcPath + "] does not exist");
            }
        }

        // When this branch runs, there is at most one source, because destIsDir is true for any
        // count above one; the source is renamed to destPath itself.
        if (!destIsDir) {

            // destination is not a directory, just one source file to copy
            for (int i = 0; i < pSources.length; ++i) {
                doCopyOrMove(sourcesStats[i].getPath(), destPath, pIsMove);
            }

            return;
        }

        // go recursive
        List<Path[]> all = new ArrayList<Path[]>(pSources.length);

        // A file is moved into the destination under its own name. A directory contributes only
        // its immediate children, each renamed into destPath (under its own name where destPath
        // does not exist yet); the source directory itself is never renamed or deleted here.
        for (int i = 0; i < pSources.length; ++i) {
            if (sourcesStats[i].isFile()) {
                // map source to immediate destination
                all.add(new Path[]{
                            sourcesStats[i].getPath(),
                            cpmvPath(destPath, sourcesStats[i].getPath().getName(), pIsMove)
                        });
            } else {
                // Listing all source directory's files as immediate destinations
                // (with the target path as destination base)
                FileStatus[] list = null;

                try {
                    // A listing failure also aborts before any rename, because the pairs are only
                    // collected in this loop.
                    list = getFileSystem().listStatus(sourcesStats[i].getPath());
                } catch (IOException io) {
                    throw toBrowseException(operation, io);
                }

                for (FileStatus f : list) {
                    all.add(new Path[]{
                                f.getPath(),
                                dstStat != null ? destPath : new Path(destPath, f.getPath().getName())
                            });
                }
            }
        }

        // The renames run in collection order; if one fails partway, the earlier pairs stay moved
        // and later pairs are not attempted.
        for (Path[] pairs : all) {
            doCopyOrMove(pairs[0], pairs[1], pIsMove);
        }
    }
}
