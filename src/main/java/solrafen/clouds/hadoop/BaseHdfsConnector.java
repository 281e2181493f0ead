/*
 * Base for connectors that read and write a Hadoop FileSystem held in the protected mFileSystem
 * field, which this class only reads and clears. Each file operation calls checkConnected, maps
 * the URI to a Hadoop Path, and unwraps IOExceptions so that a missing file becomes a null, false
 * or silent return. Downloads and uploads wrap streams in ProgressMonitoredIS with a named
 * performance watcher and copy with the configured buffer size. They fail with SlowStreamException
 * when monitoring halts the stream. Retried work goes through executeWithRetry and an
 * HdfsRetryHandler bound to this connector.
 */
package solrafen.clouds.hadoop;

import solrafen.clouds.hadoop.job.HdfsRetryHandler;
import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.httpclient.SlowStreamException;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.progress.ISProgressWatcher;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.util.clock.Chrono;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseHdfsConnector extends AbstractConnector<Void, IOException>
        implements HdfsConstants, RemoteSession.Capabilities
{
    final static Logger sLog                       = LoggerFactory.getLogger(HdfsConnector.class);

    /**
     * Prefixes for the watcher names that createPerformanceLogs builds for uploads (put) and
     * downloads (get).
     */
    static String       c_PERF_PUT_LOG_PREFIX      = "perf-put";

    static String       c_PERF_GET_LOG_PREFIX      = "perf-get";

    /**
     * True only for an existing regular file whose base name ends with a non-empty extension; a
     * null or empty pPartialExt gives false. Existence is tested first, so getFileInfo() must not
     * return null.
     */
    static boolean isPartialFile(RemoteFile pFile, String pPartialExt){
        if (pFile.getFileInfo().exists() && pFile.getFileInfo().isFile() && pPartialExt != null && pPartialExt.length() > 0
                && pFile.getBaseName().endsWith(pPartialExt))
            return true;
        return false;
    }

    @Override
    abstract public HdfsStorageConfig getServiceConfig();

    abstract public int getJobsMaxRetryCount();    

    protected final HdfsRetryHandler mJobRetryHandler;

    protected final Configuration    mHdfsConfiguration;

    /**
     * Null means disconnected; checkConnected and isConnected test only this field.
     */
    protected FileSystem             mFileSystem;

    public BaseHdfsConnector()
    {
        sLog.info("\nConstructing " + this.getClass().getSimpleName() + "..");
        mHdfsConfiguration = new Configuration();
        // The retry handler receives this connector during construction, before any subclass
        // constructor body has run.
        mJobRetryHandler = new HdfsRetryHandler(this);
    }

    public RemoteSession.Capabilities getCapabilities(){
        return this;
    }

    public FileSystem getFileSystem()
    {
        return mFileSystem;
    }

    DfsWrapper getDfsWrapper(){
        return null;
    }
    
    @Override
    public boolean disconnect()
    {
        // Repeated calls are harmless: once the field is null, true is returned without calling
        // super.disconnect again.
        if (mFileSystem == null)
            return true;
        sLog.info("Disconnecting: " + this);
        try {
            mFileSystem.close();
        }
        catch (Exception io) {
            if (sLog.isDebugEnabled())
                sLog.debug("Error closing file system: " + io, io);
        }
        mFileSystem = null;
        return super.disconnect();
    }

    protected void checkConnected() throws IOException
    {
        if (mFileSystem == null)
            throw new IOException("Hdfs connector has been shutdown.");
    }

    public boolean isConnected()
    {
        try {
            checkConnected();
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    public JobRetryHandler getJobRetryHandler()
    {
        return mJobRetryHandler;
    }

    /**
     * A null task returns null without running. Otherwise BaseJob.asCallable combines the task
     * with mJobRetryHandler. An IOException from the call passes through unchanged. Any other
     * throwable is wrapped in UnexpectedHdfsException, with an ExecutionException first replaced
     * by its cause.
     */
    public <V> V executeWithRetry(final Callable<V> pTask) throws IOException
    {
        if (pTask == null)
            return null;
        if (sLog.isTraceEnabled())
            sLog.trace("Execute with retry with: " + pTask);
        Callable<V> task = BaseJob.asCallable(pTask, mJobRetryHandler);
        try {
            return task.call();
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable e) {
            if (e instanceof ExecutionException)
                e = ((ExecutionException) e).getCause();
            throw new UnexpectedHdfsException("Error in executingWithRetry", e);
        }
    }

    @Override
    public HdfsBrowseSession createBrowseSession()
    {
        // Called only for its effect of making sure the browse executor exists; its return value
        // is dropped.
        getOrCreateBrowseExecutor();
        return new HdfsBrowseSession(this);
    }

    public FileInfo getFileInfo(URI pURI) throws Exception
    {
        if (pURI == null)
            return null;
        checkConnected();
        try {
            return HdfsModelMapper.toFileInfo(mFileSystem.getFileStatus(HdfsUtils.createPath(pURI)));
        }
        catch (IOException ex) {
            // The Hadoop exception may wrap the real cause, so it is unwrapped before the
            // missing-file test, and a missing file yields null instead of an error.
            IOException ex1 = HdfsUtils.unwrapIO(ex);
            if (ex1 instanceof FileNotFoundException)
                return null;
            throw ex1;
        }
    }

    /**
     * A missing path gives false, and so does an existing regular file.
     */
    public boolean directoryExists(URI pUri) throws IOException
    {
        Path path = HdfsUtils.createPath(pUri);
        FileStatus stats = null;
        try {
            stats = getFileSystem().getFileStatus(path);
            return stats.isDirectory();
        }
        catch (IOException ex) {
            IOException ex1 = HdfsUtils.unwrapIO(ex);
            if (ex1 instanceof FileNotFoundException)
                return false;
            throw ex1;
        }
    }

    // helper methods

    public void deleteFile(URI pUri) throws IOException
    {
        deleteFile(HdfsUtils.createPath(pUri));
    }

    public void deleteFile(Path pPath) throws IOException
    {
        checkConnected();
        if (sLog.isDebugEnabled())
            sLog.debug("Deleting file [" + pPath.toUri().getPath() + "]");
        try {
            // Non-recursive delete whose boolean result is not checked; a FileNotFoundException is
            // swallowed below.
            mFileSystem.delete(pPath, false);
        }
        catch (IOException io) {
            IOException io1 = HdfsUtils.unwrapIO(io);
            if (io1 instanceof FileNotFoundException)
                return;
            throw io1;
        }
    }

    /**
     * Shared across all connectors; nextPerfId is synchronized, so concurrent threads never
     * receive the same id.
     */
    private static int sPerfInitId = 0;

    private static synchronized int nextPerfId()
    {
        return sPerfInitId++;
    }

    String createPerformanceLogs(String pPrefix)
    {
        // For example, prefix "perf-get" on thread "worker-2" with id 7 gives
        // "perf-get-worker-2-7".
        return pPrefix + "-" + Thread.currentThread().getName() + "-" + nextPerfId();
    }

    public Path getPartialPath(URI pUri)
    {
        Path file = HdfsUtils.createPath(pUri);
        // Builds a sibling in the same directory named after the file plus the configured partial
        // extension; for example, /data/a.csv with ".part" gives /data/a.csv.part.
        return new Path(file.getParent(), file.getName() + getServiceConfig().getPartialExtension());
    }

    protected ProgressMonitoredIS getDfsInputStream(Path pPath, ISProgressWatcher pWatcher, Long pSrcOffset, Long pLength)
            throws IOException
    {
        FSDataInputStream in = mFileSystem.open(pPath, getServiceConfig().getIOBufferSize());
        // A null or zero offset reads from the start of the file. A failed seek closes the file.
        if (pSrcOffset != null && pSrcOffset > 0) {
            try {
                in.seek(pSrcOffset);
            }
            catch (IOException e) {
                in.close();
                throw e;
            }
        }
        // Without a supplied watcher a new one is made with a perf-get name; a supplied watcher is
        // reused and given the expected length.
        if (pWatcher == null)
            pWatcher = new ISProgressWatcher(pLength, createPerformanceLogs(c_PERF_GET_LOG_PREFIX));
        else
            pWatcher.setBytesToTransfer(pLength);
        ProgressMonitoredIS is = new ProgressMonitoredIS(in, pWatcher);
        // The cast relies on prepareStreamMonitoring returning a ProgressMonitoredIS.
        return (ProgressMonitoredIS) prepareStreamMonitoring(is, pLength);
    }

    @Override
    public Void download(URI pUri, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws IOException
    {
        checkConnected();
        if (sLog.isInfoEnabled())
            sLog.info("Starting download of [" +pLength +"] bytes from [" +pSrcOffset +"] at [" + pUri.getPath() +"]");
        // pLength is unboxed further down, so null is rejected here, though only after the info
        // log has printed it.
        if (pLength == null)
            throw new IllegalArgumentException("Null length not allowed.");
        Path path = HdfsUtils.createPath(pUri);
        Chrono chrono = new Chrono();
        ProgressMonitoredIS is = getDfsInputStream(path, null, pSrcOffset, pLength);
        int bufSize = getServiceConfig().getIOBufferSize();
        // The copy buffer shrinks to the request when the request is smaller: 100 bytes with a
        // 4096-byte buffer uses 100. Zero or negative lengths keep the configured size.
        if (pLength > 0 && pLength < bufSize)
            bufSize = pLength.intValue();
        long bytesRead = HdfsUtils.copyBytes(is, pOutputStream, bufSize, pLength, true);
        // A halted monitor means the copy stopped on a slow stream; this is thrown as an error
        // instead of being returned as a short read.
        if (is.isHalted())
            throw new SlowStreamException("Slow stream halted", null);
        // A count that differs from pLength is always logged at info level; an exact count is
        // logged only when debug is enabled.
        boolean log = sLog.isDebugEnabled() || bytesRead != pLength;
        if (log) {
            String msg = "[" + bytesRead +"]";
            if (bytesRead != pLength)
                msg += " (over ["+pLength+"])";
            msg = "Retrieved " + msg + " bytes at offset [" + pSrcOffset + "] from [" + pUri.getPath() + "] in ["
                    + chrono.elapsedMillis() + "] millis.";
            if (bytesRead != pLength)
                sLog.info(msg);
            else if (sLog.isDebugEnabled())
                sLog.debug(msg);

        }
        return null;
    }

    protected ProgressMonitoredIS prepareDataInputStream(InputStream pInputStream, long pLength)
    {
        // An already-monitored stream, such as one from getDfsInputStream, keeps its own watcher;
        // any other stream is wrapped with a new perf-put watcher.
        ProgressMonitoredIS is = pInputStream instanceof ProgressMonitoredIS
                ? (ProgressMonitoredIS) pInputStream
                : new ProgressMonitoredIS(pInputStream,
                        new ISProgressWatcher(pLength, createPerformanceLogs(c_PERF_PUT_LOG_PREFIX)));
        return (ProgressMonitoredIS) prepareStreamMonitoring(is, pLength);
    }

    abstract protected long computeBlockSize(long pBlockSize);

    abstract public boolean hasFixedBlockSize();

    public void upload(InputStream pInputStream, URI pUri, long pLength, boolean pAppend) throws IOException
    {
        upload(pInputStream, pUri, pLength, 0, pAppend);
    }

    public void upload(InputStream pInputStream, URI pUri, long pLength, long pBlockSize, boolean pAppend)
            throws IOException
    {
        if (pUri == null)
            throw new IllegalArgumentException("Null URI not allowed.");
        checkConnected();
        // A pBlockSize of 0, as passed by the four-argument upload, is left to the subclass to
        // resolve.
        long blockSize = computeBlockSize(pBlockSize);
        if (sLog.isInfoEnabled()) {
            String append = pAppend ? "appending" : "";
            sLog.info("Starting " +append +" upload of [" +pLength +"] bytes to [" +pUri.getPath() +"] given block-size [" +pBlockSize +"] with block-size ["+blockSize+"]");
        }
        // A null stream uploads an empty file, or appends nothing.
        if (pInputStream == null)
            pInputStream = new ByteArrayInputStream(new byte[0]);
        checkConnected();
        ProgressMonitoredIS is = prepareDataInputStream(pInputStream, pLength);
        try {
            Chrono chrono = new Chrono();
            Path path = HdfsUtils.createPath(pUri);
            // Append reopens an existing file. Otherwise create overwrites any existing file (the
            // true argument), using the configured permission, buffer and replication and the
            // computed block size.
            FSDataOutputStream out = pAppend
                    ? mFileSystem.append(path, getServiceConfig().getIOBufferSize())
                    : mFileSystem.create(path, getServiceConfig().getFilePermission(), true,
                            getServiceConfig().getIOBufferSize(),
                            (short) getServiceConfig().getReplicationFactor(), blockSize, null);
            long bytesWritten = HdfsUtils.copyBytes(is, out, getServiceConfig().getIOBufferSize(), pLength, true);
            if (is.isHalted())
                throw new SlowStreamException("Slow stream halted", null);
            // A negative pLength is never treated as a mismatch; only a non-negative length that
            // differs from the written count is logged at info level.
            boolean log = sLog.isDebugEnabled() || (pLength >= 0 && bytesWritten != pLength);
            if (log) {
                String msg = "[" + bytesWritten +"]";
                if (bytesWritten != pLength)
                    msg += " (over ["+pLength+"])";
                msg = "Sent " + msg + " bytes to ["+pUri.getPath()+"], in ["+chrono.elapsedMillis() + "] millis)";
                if (pLength >= 0 && bytesWritten != pLength)
                    sLog.info(msg);
                else if (sLog.isDebugEnabled())
                    sLog.debug(msg);
            }
        }
        finally {
            // The caller's stream is closed in every case, including when a slow stream or write
            // error is thrown; close errors are ignored.
            try {
                pInputStream.close();
            }
            catch (Exception ignore) {
            }
        }
    }

    void setTimes(Path f, StatTimes pStamps) throws IOException
    {
        try {
            getFileSystem().setTimes(f, pStamps.getLastModifiedTime(), pStamps.getAccessTime());
        }
        catch (final IOException io) {
            final IOException io1 = HdfsUtils.unwrapIO(io);
            // When setting the access time is refused with a message naming
            // dfs.namenode.accesstime.precision, the call is repeated with -1. That value leaves
            // the access time unchanged while still setting the modification time.
            if (io1.getMessage() != null && io1.getMessage().contains("dfs.namenode.accesstime.precision"))
                getFileSystem().setTimes(f, pStamps.getLastModifiedTime(), -1L);
            else
                throw io1;
        }
    }

    public void setTimes(URI pUri, StatTimes pTimes) throws IOException
    {
        // Null times are a no-op and are checked before the URI, so a null URI with null times
        // does not throw.
        if (pTimes == null)
            return;
        if (pUri == null)
            throw new IllegalArgumentException("Null URI not allowed.");
        setTimes(HdfsUtils.createPath(pUri), pTimes);
    }

}
