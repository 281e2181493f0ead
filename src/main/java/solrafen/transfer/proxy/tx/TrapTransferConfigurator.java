/*
 * Turns a TrapTransfer into a sending plan. configureUpload copies settings from the config,
 * checks the size against the storage limits, picks a part size and a policy, and returns a
 * GatheringUpload over the byte range to send. configureResume later moves that gathering's resume
 * point forward. Refusals are InvalidRequestExceptions with the transfer-error code.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.transfer.proxy.TrapError;

/**
 * Decides how an upload is sent: single put or multipart, the part size and the byte range.
 */
public class TrapTransferConfigurator {

	private TrapTransferConfigurator() {
	}

	private static InvalidRequestException refuse(TrapTransfer pTransfer, String pReason) {
		return new InvalidRequestException(TrapError.TRANSFER_ERROR, pReason + " for " + pTransfer);
	}

	public static GatheringUpload configureUpload(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer)
			throws InvalidRequestException {
		// These are copied before any check, so the transfer holds the config settings even when a
		// check below refuses it.
		pTransfer.setChunkSize(pConfig.getChunkSize());
		pTransfer.setAllowResume(pConfig.isAllowResume());
		pTransfer.setUploadStartChecksEnabled(pConfig.isUploadStartChecks());
		pTransfer.setDeleteBeforeUploadEnabled(pConfig.isDeleteBeforeUpload());

		long size = pTransfer.getSizeToTransfer();
		// Checked first, against the storage's overall file-size limit.
		if (size > pSpec.getMaximumFileSize()) {
			throw refuse(pTransfer, "File larger than the maximum file size [" + pSpec.getMaximumFileSize() + "]");
		}

		// not cut to the maximum: a resume configures the part size of the kept parts
		long partSize = Math.max(pSpec.getMinimumPartSize(), pConfig.getUploadPartSize());
		int maxParts = pSpec.getMaximumPartCount();
		if (partCount(size, partSize) > maxParts) {
			// At the configured size there are too many parts, so each part grows to the size
			// divided by the maximum part count, rounded up and capped at the maximum part size.
			// For example, 10,000 bytes with at most 3 parts of 1,000 would need 10 parts, so the
			// part size becomes 3,334.
			partSize = Math.min(pSpec.getMaximumPartSize(), (size + maxParts - 1) / maxParts);
		}
		pTransfer.setPartSize(partSize);

		TransferSection section = pTransfer.getTransferSection();
		// A single put is used when the storage lacks multipart support, or when the whole file
		// fits one part and no section is asked. With multipart support, a section always forces
		// multipart. A 0-byte file with no section is a single put.
		boolean singlePut = !pSpec.hasMultipartSupport() || (size <= partSize && section == null);
		if (singlePut) {
			if (section != null) {
				throw refuse(pTransfer, "Sections need multipart support");
			}
			if (size > pSpec.getMaximumPutSize()) {
				throw refuse(pTransfer, "File larger than the maximum put size [" + pSpec.getMaximumPutSize() + "]");
			}
			pTransfer.setUploadPolicy(TrapTransfer.UploadPolicy.SINGLE_PUT);
		} else {
			// Checked again because the capped part size can still leave too many parts: with a
			// 3,000-byte cap, 10,000 bytes need 4 parts, more than 3.
			if (partCount(size, partSize) > maxParts) {
				throw refuse(pTransfer, "More parts than the maximum part count [" + maxParts + "]");
			}
			pTransfer.setUploadPolicy(TrapTransfer.UploadPolicy.MULTIPART);
		}

		long start = 0;
		long end = size;
		if (section != null) {
			// Section parts count from 1: section 3-5 with 1,000-byte parts covers bytes 2,000 up
			// to 5,000, and each bound is clamped to the file size.
			start = Math.min(size, (section.getFirstPart() - 1) * partSize);
			end = Math.min(size, section.getLastPart() * partSize);
		}
		return new GatheringUpload(pConfig.getGatheringPolicy(), partSize, start, end);
	}

	/**
	 * Moves the resume point to the lowest contiguous byte, kept within the gathering's range.
	 */
	public static void configureResume(GatheringUpload pGathering, StorageSpec pSpec, long pLowestContiguousByte,
			int pLowestPartId, TrapTransfer pTransfer) {
		// There is nothing to move when the contiguous data ends at or before the range start.
		if (pLowestContiguousByte <= pGathering.getRangeStart()) {
			return;
		}
		long offset = Math.min(pLowestContiguousByte, pGathering.getRangeEnd());
		// Inside the range, the index is the lowest part id minus 1. When the offset is clamped to
		// the range end, the index comes from the offset: an end of 5,000 with 1,000-byte parts
		// gives index 5.
		int index = offset == pLowestContiguousByte ? pLowestPartId - 1 : (int) (offset / pGathering.getPartSize());
		pGathering.setResumePoint(offset, index);
	}

	private static long partCount(long pSize, long pPartSize) {
		// An empty file still counts as one part; otherwise this is division rounded up, so 2,500
		// bytes in 1,000-byte parts gives 3.
		return pSize == 0 ? 1 : (pSize + pPartSize - 1) / pPartSize;
	}
}
