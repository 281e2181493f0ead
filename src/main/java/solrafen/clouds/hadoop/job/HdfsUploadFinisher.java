/*
 * Finishes an HDFS upload for the upload-finisher framework. Existence checks and deletes go
 * through the connector, while listing and consolidating parts go through an HdfsMultiparts helper
 * created on first use. consolidateParts merges the parts into the target, applies any timestamps,
 * and then removes the partial file.
 */
package solrafen.clouds.hadoop.job;

import solrafen.clouds.hadoop.BaseHdfsConnector;
import solrafen.clouds.hadoop.HdfsMultiparts;
import solrafen.clouds.hadoop.HdfsUtils;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadFinisher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class HdfsUploadFinisher extends UploadFinisher
    {
    private HdfsMultiparts mHdfsMultiparts;

    public HdfsUploadFinisher(
            BaseHdfsConnector pConnector,
            UploadTransfer pUpload,
            BaseWriteJob<TransferPart>[] pParts
            )
        {
        super(pConnector, pUpload, pParts);
        }

    @Override
    protected BaseHdfsConnector getConnector()
        {
        // The constructor only takes a BaseHdfsConnector, which is the type this cast expects.
        return (BaseHdfsConnector)super.getConnector();
        }

    protected void deleteFile(URI pUri)
            throws IOException
        {
        getConnector().deleteFile(pUri);
        }

    /**
     * A not-found error, after unwrapping, reports false. Any other IOException is thrown.
     */
    protected boolean fileExists(URI pUri) throws Exception
        {
        Path path = HdfsUtils.createPath(pUri);
        FileStatus stats = null;
        try {
            stats = getConnector().getFileSystem().getFileStatus(path);
            } catch (IOException io)
            {
            // Unwrapping means a FileNotFoundException wrapped inside another IOException still
            // counts as "absent". Any other error is rethrown in its unwrapped form.
            IOException io1 = HdfsUtils.unwrapIO(io);
            if (io1 instanceof FileNotFoundException)
                return false;
            throw io1;
            }
        return stats != null;
        }

    /**
     * Created lazily on first use, then reused by both part listing and consolidation.
     */
    HdfsMultiparts getHdfsMultiparts()
        {
        if (mHdfsMultiparts == null)
            mHdfsMultiparts = new HdfsMultiparts(getConnector());
        return mHdfsMultiparts;
        }

    protected TransferPart[] listTransferParts(PartialFile pUpload) throws Exception
        {
        return getHdfsMultiparts().listTransferParts(pUpload);
        }

    protected void consolidateParts() throws IOException
        {
        // Consolidation must run first. Timestamps go on the target it produces, and if it throws,
        // the exception propagates before the partial file is deleted, so that file is left in
        // place.
        getHdfsMultiparts().consolidate(getUploadTransfer());

        // Set the timestamps if any are given.
        if (getUploadTransfer().getTimeStamps() != null)
            getConnector().setTimes(getUploadTransfer().getPartialFile().getTargetPath(), getUploadTransfer().getTimeStamps());

        // clean up. no need to delete parts, they were consolidated.
        deleteFile(getUploadTransfer().getPartialFile().getPartialPath());
        }
    }
