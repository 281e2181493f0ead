/*
 * Uploads one numbered part of a multipart HDFS transfer. It hands the stream and size to
 * HdfsMultiparts, which returns the stored TransferPart.
 */
package solrafen.clouds.hadoop.proc;

import solrafen.clouds.hadoop.BaseHdfsConnector;
import solrafen.clouds.hadoop.HdfsMultiparts;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;

public class UploadPart extends UploadPartCall<Void, IOException> implements WriteCall<TransferPart> {

    public UploadPart (BaseHdfsConnector pSession, ErrorTranslator pTranslator, UploadTransfer pUpload, int pDestBlock, long pSize) {
        super(pSession, pTranslator, pUpload, pDestBlock, pSize);
    }

    @Override
    protected BaseHdfsConnector getConnector () {
        return (BaseHdfsConnector) super.getConnector();
    }


    public TransferPart call () throws IOException {
        HdfsMultiparts mparts = new HdfsMultiparts(getConnector());

        // The part index is raised by one before it is passed, so the first part, index 0, reaches
        // uploadPart as 1. The last argument is always false.
        return mparts.uploadPart(getUpload(), getPartIndex() + 1, getStream(), getSize(), false);
    }

}
