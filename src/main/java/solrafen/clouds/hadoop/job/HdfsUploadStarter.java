package solrafen.clouds.hadoop.job;

import solrafen.clouds.hadoop.BaseHdfsConnector;
import solrafen.clouds.hadoop.HdfsMultiparts;
import solrafen.clouds.hadoop.HdfsUtils;
import solrafen.clouds.hadoop.model.HdfsTransferPart;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.UploadStarter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts or resumes an HDFS upload. It finds the single partial file for the target path, checks
 * existing parts against the block size, and builds the UploadTransfer from what can be kept.
 */
public class HdfsUploadStarter extends UploadStarter
    {
    private static final Logger sLog
        = LoggerFactory.getLogger(HdfsUploadStarter.class);

    private HdfsMultiparts mHdfsMultiparts;

    public HdfsUploadStarter(
            BaseHdfsConnector pConnector,
            String pTransferId,
            URI pPath,
            long pFinalSize,
            int pChunkSize,
            long pPartSize,
            boolean pAllowResume,
            boolean pEnableStartchecks,
            boolean pDeleteBeforeUpload,
            Map<String, Object> pMetaData,
            StatTimes pStamps,
            Object pAcl,
            TransferSection pSection,
            boolean pMultipart
            )
        {
        // The multipart flag is passed seventh here, not last as in this constructor.
        super(pConnector, pTransferId, pPath, pFinalSize, pChunkSize,
                pPartSize, pMultipart, pAllowResume, pEnableStartchecks,
                pDeleteBeforeUpload, pMetaData, pStamps, pAcl, pSection
                );
        }

    @Override
    protected BaseHdfsConnector getConnector()
        {
        return (BaseHdfsConnector)super.getConnector();
        }

    /**
     * Created on first use and reused for later calls.
     */
    HdfsMultiparts getHdfsMultiparts()
        {
        if (mHdfsMultiparts == null)
            mHdfsMultiparts = new HdfsMultiparts(getConnector());
        return mHdfsMultiparts;
        }

    FileSystem getFileSystem()
        {
        return getConnector().getFileSystem();
        }

    /**
     * At most one partial exists per path; null means there is none. When no timestamps were
     * supplied, the partial's initiated date becomes the first StatTimes value.
     */
    protected PartialFile[] listAllPartial(URI pUri) throws IOException
        {
        PartialFile partial = getHdfsMultiparts().readPartialFile(pUri);
        if (getTimeStamps() == null && partial != null)
            setTimeStamps(new StatTimes(partial.getInitiatedDate(), 0, 0));
        return partial == null ? null : new PartialFile[]{partial};
        }

    protected boolean directoryExists(URI pUri) throws Exception
        {
        return getConnector().directoryExists(pUri);
        }

    protected void deleteFile(URI pUri) throws IOException
        {
        getConnector().deleteFile(pUri);
        }

    private HdfsTransferPart[] listTransferParts(PartialFile pPartial) throws IOException
        {
        return getHdfsMultiparts().listTransferParts(pPartial);
        }

    private void deletePartial(PartialFile pPartial, boolean pDeleteParts) throws IOException
        {
        getHdfsMultiparts().deletePartial(pPartial, pDeleteParts);
        }

    /**
     * For connectors with a fixed block size, we verify that the parts
     * to resume from are full parts as described in the selected
     * partial file. Otherwise, we need to delete the extraneous data
     * and start the part from the beginning.
     *
     * For other connectors, we verify that all parts match the
     * block-size, with the exception of the last part which
     * can be smaller.
     *
     * @param pPartial
     * @param pPart
     * @return true if the part is a full part.
     */
    private boolean isCompletedPart(PartialFile pPartial, HdfsTransferPart pPart)
        {
        // If the part length is equal to the block-size, we know it's not the
        // last part, in which case we're OK.
        FileStatus fs = pPart.getFileStatus();
        if (fs.getLen() == fs.getBlockSize())
            return true;
        if (getConnector().hasFixedBlockSize())
            {
            /**
             * Note that if the partial-file was initially created with
             * the wrong block-size, the length of this part may not equal
             * the selected part-size. However, if it turns out, this part
             * has the full size, then all parts must have the same size
             * in the original transfer, which is all we need to make sure
             * we can resume using it.
             *
             */
            return pPart.getLength() == pPartial.getPartSize(); // real length equals calculated length
            }

        // This part is "good" if all preceding parts had the block size and
        // this one ends exactly at the final size, otherwise we need to
        // delete it and do it over.
        if(fs.getBlockSize() * (pPart.getIndex() - 1) + fs.getLen() == pPartial.getFinalSize())
            return true;

        // Example: with block size 100, a part with index 3 and length 40 is kept only if the
        // final size is 240. Indices are treated as starting at 1.
        return false;
        }

    /**
     * Returns null when there are no parts. Fixed-block-size connectors get the parts back
     * unchanged. Otherwise only completed parts are returned, possibly as an empty array, and the
     * rejected ones are deleted from HDFS.
     */
    protected HdfsTransferPart[] verifyBlockSizes(PartialFile pPartial, HdfsTransferPart[] pParts) throws IOException
        {
        if (pParts == null || pParts.length == 0)
            return null;

        // all parts match the expected block size, unless it is
        // the last part. Otherwise, they have been uploaded with
        // the wrong block size, in which case we cannot resume.
        if(getConnector().hasFixedBlockSize())
            return pParts;

        long partSize = pPartial.getPartSize();
        if(sLog.isTraceEnabled())
            sLog.trace("Verifying that part-size [" + partSize + "] matches block-sizes in " + Arrays.toString(pParts));
        List<HdfsTransferPart> result = new ArrayList<HdfsTransferPart>(pParts.length);
        List<HdfsTransferPart> discard = new ArrayList<HdfsTransferPart>(pParts.length);

        // Sorts the caller's array in place.
        Arrays.sort(pParts, TransferPart.BY_INDEX);
        for (int i = 0; i < pParts.length; i++)
            {
            HdfsTransferPart part = pParts[i];
            FileStatus fs = part.getFileStatus();
            // if one part does not match, then
            // consider all bets off and discard all parts
            if (fs.getBlockSize() != partSize)
                {
                // A single mismatch means nothing is resumed. Parts accepted before the mismatch
                // are moved to the discard list as well.
                result.clear();
                discard.clear();
                discard.addAll(Arrays.asList(pParts));
                break;
                }
            if (!isCompletedPart(pPartial, part))
                {
                discard.add(part);
                } else
                {
                result.add(part);
                }
            }
        // The loop walks backwards so that removing by index does not skip the next entry.
        if (discard.size() > 0 && getTransferSection() != null)
            {
            // We're sectioning so keep only discarded parts within the section.
            // The others belong to a different section.
            for (int i = discard.size() - 1; i >= 0; i--)
                {
                HdfsTransferPart p = discard.get(i);
                if (!p.inSection(getTransferSection()))
                    {
                    discard.remove(i);
                    }
                }
            }
        if (discard.size() > 0)
            {
            // delete invalid parts.
            if (sLog.isDebugEnabled())
                sLog.debug("Deleting [" + discard.size() + "] parts not matching block sizes.");
            for (HdfsTransferPart f : discard)
                {
                // Deletion stops at the first failure, and the exception propagates.
                deleteFile(f.getFileStatus().getPath().toUri());
                }
            }
        return result.toArray(new HdfsTransferPart[result.size()]);
        }

    private void deleteUnselectedParts(PartialFile pPartial, HdfsTransferPart[] pExisting, TransferPart[] pSelected) throws IOException
        {
        getHdfsMultiparts().deleteUnselectedParts(pPartial, pExisting, pSelected, getTransferSection());
        }

    /**
     * Returns null to start from scratch or, for a later section, to wait for the first section.
     * More than one partial throws IllegalStateException.
     */
    protected UploadTransfer selectPartial(PartialFile[] pPartials) throws IOException
        {
        if (pPartials == null || pPartials.length == 0)
            {
            if(sLog.isDebugEnabled())
                sLog.debug("No partial to select");
            return null;
            }
        // only one partial is expected for a given path.
        if (pPartials.length > 1)
            throw new IllegalStateException("Expecting one partial at most, not [" + pPartials.length + "]");

        PartialFile partial = pPartials[0];

        if(sLog.isDebugEnabled())
            sLog.debug("selected partial file [" + partial + "]");

        // If the section of the partial does not match, then
        // just ignore it and start from the beginning
        // (and delete it in the case of the first section).
        if (getTransferSection() != null && !sectionMatches(partial))
            {
            // Only the first section deletes the mismatched partial and its parts. Other sections
            // leave it untouched.
            if (getTransferSection().isFirst())
                deletePartial(partial, true);
            return null;
            }

        try
            {
            // We found a partial. We need to get the list of parts.
            HdfsTransferPart[] parts = listTransferParts(partial);

            if (sLog.isDebugEnabled())
                {
                int len = parts == null ? 0 : parts.length;
                sLog.debug("select-partial retrieved [" + len + "] parts");
                }

            // If this is a section transfer and this section
            // is not the first, then it is possible that the first
            // parts were not yet uploaded. In this case we just
            // retry again later
            if (getTransferSection() != null && !getTransferSection().isFirst()
                    && isAllowResume() && (parts == null || parts.length == 0))
                {
                // no parts but session exists and we're not in the first section.
                // We just need to wait upon the first section to be uploaded.
                if (sLog.isDebugEnabled())
                    {
                    sLog.debug("Partial found but no part found, still waiting (section ["
                            + getTransferSection() + "]).");
                    }
                return null; // will be retried later.
                }


            // We might have parts with the wrong block-size or incomplete parts.
            // Those are deleted and only the valid parts are kept.
            parts = verifyBlockSizes(partial, parts);

            if (sLog.isDebugEnabled())
                {
                String sparts = "none";
                if(parts != null)
                    sparts = Arrays.toString(parts);
                sLog.debug("Verified parts: " + sparts);
                }

            // We have a valid partial and valid parts. Use them.
            UploadTransfer result = new UploadTransfer(partial, getMetaData(),
                    getTimeStamps(), getTransferSection(), isAllowResume() ? parts : null,
                    getTransferSection() == null // set all done for non-sectioned uploads.
                    );

                // With resume disabled, the transfer was built without parts, so all existing
                // parts count as unselected and are deleted below.
                if (isAllowResume() && sLog.isDebugEnabled())
                    sLog.debug("Resume at [" + result.getLowestContiguousByte()
                            + "] with [" + result.getPartCount() + "] parts.");

            // Delete the existing parts that were not selected
            // by the created upload transfer.
            deleteUnselectedParts(partial, parts, result.getParts());
            return result;
            } catch (IOException io)
            {
            // A not-found error, after unwrapping, drops only the partial file, not its parts, and
            // restarts. Other IOExceptions are rethrown in their unwrapped form.
            IOException io1 = HdfsUtils.unwrapIO(io);
            if (io1 instanceof FileNotFoundException)
                {
                deletePartial(partial, false);
                return null;
                }
            throw io1;
            }
        }

    protected void abortTransfer(UploadTransfer pPartial) throws IOException
        {
        // Aborting removes the partial file together with all of its parts.
        deletePartial(pPartial.getPartialFile(), true);
        }

    /**
     * Builds a fresh partial for the target. The transfer unique id is stamped only by the first
     * section. The partial file is persisted only for multipart uploads.
     */
    protected UploadTransfer createUploadTransfer(URI pUri, Map<String, Object> pMetadata, Object pAcl, TransferSection pSection) throws IOException
        {
        Path partialPath = getHdfsMultiparts().getPartialPath(pUri);
        PartialFile partial = new PartialFile(
                HdfsUtils.createPath(pUri).toUri(), getFinalSize(), getPartSize(),
                partialPath.toUri(), HdfsMultiparts.toPartFolder(pUri),
                HdfsMultiparts.toUploadId(getTransferId())
                );
        if (getTransferSection() != null && getTransferSection().isFirst())
            partial.setTransferUniqueId(getTransferSection().getTransferUniqueId());
        if (isMultipart())
            getHdfsMultiparts().writePartialFile(partial, isMultipart(), getTimeStamps());
        return new UploadTransfer(partial, pMetadata, getTimeStamps(), getTransferSection());
        }

    protected UploadTransfer usingSelectedPartial(UploadTransfer pPartial) throws Exception
        {
        if (pPartial != null)
            {
            // Adopts the resumed partial's part size so new parts match the ones already kept.
            // verifyBlockSizes compares block sizes against this same value.
            setPartSize(pPartial.getPartialFile().getPartSize());
            }
        return pPartial;
        }
    }
