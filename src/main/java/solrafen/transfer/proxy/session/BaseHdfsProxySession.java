/*
 * Shared base for proxy sessions backed by an HDFS-style connector; subclasses supply the
 * connector. Uploads are driven by the inner HdfsUploadStrategy, which builds an HdfsUploadStarter
 * from the transfer's settings. It then creates calls that write either the whole file or single
 * numbered parts, a finisher job that combines the part jobs, and an abort for a multipart upload.
 * The part calls, the finisher and the abort all work on the strategy's resume info.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.hadoop.BaseHdfsConnector;
import solrafen.clouds.hadoop.HdfsErrors;
import solrafen.clouds.hadoop.HdfsMultiparts;
import solrafen.clouds.hadoop.job.HdfsUploadFinisher;
import solrafen.clouds.hadoop.job.HdfsUploadStarter;
import solrafen.clouds.hadoop.proc.UploadFile;
import solrafen.clouds.hadoop.proc.UploadPart;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransferConfigurator;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseHdfsProxySession extends BaseProxySession {
    private static final Logger sLog = LoggerFactory.getLogger(BaseHdfsProxySession.class);


    public BaseHdfsProxySession (TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties) throws InvalidRequestException {
        super(pTrapServices, pKey, pConfig, pProperties);
    }

    @Override
    protected abstract BaseHdfsConnector createRemoteSession (SessionKey pKey) throws InvalidRequestException;


    @Override
    protected BaseHdfsConnector getRemoteSession () {
        return (BaseHdfsConnector) super.getRemoteSession();
    }

    /**
     * The HdfsErrors translator is passed to both kinds of write call that the strategy creates.
     */
    protected ErrorTranslator getErrorTranslator () {
        return HdfsErrors.TRANSLATOR;
    }


    /**
     * Each upload gets its own strategy, bound to this session's connector and to the executor
     * chosen for that transfer.
     */
    protected UploadStrategy createUploadStrategy (ConfiguredUpload pUpload) {
        TrapTransfer transfer = pUpload.getTransfer();
        return new HdfsUploadStrategy(transfer, getRemoteSession(), getTransferExecutor(transfer), pUpload.getGatheringUpload());

    }

    static URI toUri (TrapTransfer pTransfer) {
        return pTransfer.getURI();
    }

    /**
     * Resume is enabled only when both the caller and the transfer allow it. The two null
     * arguments and pMultipart are passed through unchanged.
     */
    private HdfsUploadStarter doCreateStarter (TrapTransfer pTransfer, boolean pAllowResume, boolean pMultipart) {
        return new HdfsUploadStarter(getRemoteSession(), pTransfer.getId(),
                toUri(pTransfer),
                pTransfer.getSizeToTransfer(),
                pTransfer.getChunkSize(),
                pTransfer.getPartSize(),
                pAllowResume && pTransfer.isAllowResume(),
                pTransfer.isUploadStartChecksEnabled(), pTransfer.isDeleteBeforeUploadEnabled(),
                null,
                pTransfer.getTimeStamps(), null,
                pTransfer.getTransferSection(),
                pMultipart);
    }

    class HdfsUploadStrategy extends UploadStrategy {


        public HdfsUploadStrategy (TrapTransfer pTransfer, BaseHdfsConnector pSession, JobExecutor pExecutor, GatheringUpload pGathering) {
            super(pTransfer, pSession, pExecutor, pGathering);
        }

        @Override
        protected BaseHdfsConnector getRemoteSession () {
            return (BaseHdfsConnector) super.getRemoteSession();
        }

        @Override
        protected HdfsUploadStarter createUploadStarter () {
            TrapTransfer transfer = getTransfer();

            // SINGLE_PUT never resumes and writes in one piece. MULTIPART and DYNAMIC both start a
            // multipart upload, which resumes if the transfer allows it. Any other policy throws
            // IllegalArgumentException.
            switch (transfer.getUploadPolicy()) {
                case SINGLE_PUT: {
                    return doCreateStarter(transfer, false, false);
                }
                case MULTIPART:
                case DYNAMIC: {
                    return doCreateStarter(transfer, true, true);
                }
                default: {
                    throw new IllegalArgumentException("Unknown upload policy [" + transfer.getUploadPolicy() + "]");
                }
            }
        }


        protected void configureResume () {
            // With no resume info, the lowest contiguous byte stays 0 and the gathering upload is
            // left as it is.
            long lowestContiguousByte = 0;
            if (getResumeInfo() != null) {
                lowestContiguousByte = getResumeInfo().getLowestContiguousByte();
            }

            UploadTransfer upload = getResumeInfo();
            // When some bytes are already stored, the gathering upload is rebuilt from the service
            // transfer config. It uses the part size of the stored partial file and fixed-size
            // gathering, so new parts are cut at the size the stored parts used.
            if (lowestContiguousByte > 0) {
                TransferConfig transferConfig = getRemoteSession().
                        getServiceConfig().
                        getTransferConfig().
                        clone();

                transferConfig.setUploadPartSize(upload.getPartialFile().getPartSize());
                transferConfig.setGatheringPolicy(GatheringPolicy.FIXED_SIZE);

                sLog.info("Reconfiguring transfer for lowest contiguous byte [" + lowestContiguousByte + "]");

                setGatheringUpload(configureUpload(transferConfig, getRemoteSession().getStorageSpec(), getTransfer()));
            }

            // This runs in every case. It passes 0 as the lowest part id when there is no resume
            // info.
            TrapTransferConfigurator.configureResume(getGatheringUpload(), getRemoteSession().getStorageSpec(), lowestContiguousByte, upload == null ? 0 : upload.getLowestPartId(), getTransfer());
        }

        protected WriteCall<?> createWriteFileCall (long pSize) {
            // The whole file is written with its block size set to its own size and with append
            // off. Afterwards it is stamped with the transfer's time stamps.
            return new UploadFile(getRemoteSession(), getErrorTranslator(), toUri(getTransfer()), pSize, pSize, false, getTransfer().getTimeStamps());
        }

        protected WriteCall<?> createWritePartCall (int pPartIndex, long pPartOffset, long pPartLength) {
            // Each part call targets the upload in the resume info, so all parts of one transfer
            // write to the same upload.
            return new UploadPart(getRemoteSession(), getErrorTranslator(), getResumeInfo(), pPartIndex, pPartLength);
        }

        protected AsJob<?> createMultipartFinalizer (BaseWriteJob<?>[] pJobs) {
            // The cast relies on each job producing a TransferPart, which is the result type of
            // UploadPart.
            return new HdfsUploadFinisher(getRemoteSession(), getResumeInfo(), (BaseWriteJob<TransferPart>[]) pJobs);
        }

        protected void abortMultipartUpload () throws Exception {
            // A new HdfsMultiparts over this session's connector aborts the upload recorded in the
            // resume info.
            HdfsMultiparts mparts = new HdfsMultiparts(getRemoteSession());
            mparts.abortMultipartUpload(getResumeInfo());
        }
    }
}
