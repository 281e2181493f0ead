/*
 * Uploads a whole file to HDFS in one write call. The connector streams the input to the
 * destination URI using the given size, block size and append flag. If times were supplied, they
 * are then set on the written file.
 */
package solrafen.clouds.hadoop.proc;

import solrafen.clouds.hadoop.BaseHdfsConnector;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadFileCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class UploadFile extends UploadFileCall<Void, IOException> implements WriteCall<Void> {
    private final long mBlockSize;
    private final boolean mAppend;
    private final StatTimes mTimes;

    public UploadFile (BaseHdfsConnector pSession, ErrorTranslator pTranslator, URI pDestURI, long pSize, long pBlockSize, boolean pAppend, StatTimes pTimes) {
        super(pSession, pTranslator, pDestURI, pSize);

        mBlockSize = pBlockSize;
        mAppend = pAppend;
        mTimes = pTimes;
    }

    @Override
    protected BaseHdfsConnector getConnector () {
        return (BaseHdfsConnector) super.getConnector();
    }

    @Override
    public Void call () throws IOException {
        InputStream in = getStream();

        getConnector().upload(in, getUri(), getSize(), mBlockSize, mAppend);

        // Times are set only after the upload call returns. A null StatTimes skips this step.
        if (mTimes != null) {
            getConnector().setTimes(getUri(), mTimes);
        }

        return null;
    }
}
