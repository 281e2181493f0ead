/*
 * Runs one upload through hooks that subclasses supply. The starter job runs first and its result
 * is kept as the resume info, then configureResume is called. After that the data is either
 * buffered whole and written by a single write job on this thread, or cut into parts that run
 * concurrently on the executor, and a finalizer job then gets the part jobs in part order. If a
 * multipart upload fails, the part jobs already submitted are waited on, and the upload is aborted
 * unless resume is allowed. The executor is shut down however upload ends.
 */
package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadStarter;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an upload: the starter, then one write of the whole file or the parts of the gathering's
 * range in parallel on the executor, then the finalizer. At most threads + 1 parts are held in
 * memory at once.
 */
public abstract class UploadStrategy {

	private static final Logger sLog = LoggerFactory.getLogger(UploadStrategy.class);

	private final TrapTransfer mTransfer;
	private final AbstractConnector<?, ?> mConnector;
	private final JobExecutor mExecutor;
	/**
	 * Read by writeParts for the resume offset, resume index, part size and range end, so a
	 * replacement set through setGatheringUpload in configureResume takes effect before any part
	 * is read.
	 */
	private GatheringUpload mGathering;
	/**
	 * Stays null until the starter job returns, and abortUnlessResumable relies on that to skip
	 * the abort when the upload never started.
	 */
	private UploadTransfer mResumeInfo;

	public UploadStrategy(TrapTransfer pTransfer, AbstractConnector<?, ?> pConnector, JobExecutor pExecutor,
			GatheringUpload pGathering) {
		mTransfer = pTransfer;
		mConnector = pConnector;
		mExecutor = pExecutor;
		mGathering = pGathering;
	}

	protected abstract UploadStarter createUploadStarter();

	/**
	 * Called right after the starter's result is stored and before any data is read, so it can use
	 * getResumeInfo and setGatheringUpload.
	 */
	protected abstract void configureResume();

	protected abstract WriteCall<?> createWriteFileCall(long pSize);

	/**
	 * The index counts up from the gathering's resume index, and the offset is absolute in the
	 * file.
	 */
	protected abstract WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength);

	protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

	/**
	 * Only reached from abortUnlessResumable, after every submitted part job has been waited on.
	 */
	protected abstract void abortMultipartUpload() throws Exception;

	/**
	 * Uploads the data, read from the first byte of the file on.
	 */
	public void upload(InputStream pData) throws Exception {
		// Decided before the try block so the catch knows whether there are parts to wait on and
		// perhaps abort.
		boolean multipart = mTransfer.getUploadPolicy() != TrapTransfer.UploadPolicy.SINGLE_PUT;
		// Declared outside the try block so the catch sees every part job that was handed to the
		// executor before the failure.
		List<BaseWriteJob<?>> jobs = new ArrayList<BaseWriteJob<?>>();
		try {
			mResumeInfo = BaseJob.asCallable(createUploadStarter(), mConnector.getJobRetryHandler()).call();
			configureResume();
			if (sLog.isDebugEnabled()) {
				sLog.debug("Uploading " + mTransfer + " with " + mGathering);
			}
			if (!multipart) {
				// A single put reads from byte 0 and ignores the gathering, so the whole transfer
				// size is held in memory.
				DataBuffer data = read(pData, 0, mTransfer.getSizeToTransfer());
				BaseWriteJob<?> job = newWriteJob(createWriteFileCall(mTransfer.getSizeToTransfer()), data);
				job.run();
				job.get();
				return;
			}
			// Returns once every part has been handed to the executor, not once they are written.
			writeParts(pData, jobs);
			BaseJob.asCallable(createMultipartFinalizer(jobs.toArray(new BaseWriteJob<?>[jobs.size()])),
					mConnector.getJobRetryHandler()).call();
		} catch (Exception e) {
			// A single-put failure is rethrown as is, with no abort.
			if (multipart) {
				abortUnlessResumable(jobs);
			}
			throw e;
		} finally {
			// Also runs on the early return after a single put.
			mExecutor.shutdown();
		}
	}

	private void writeParts(InputStream pData, List<BaseWriteJob<?>> pJobs) throws Exception {
		GatheringUpload g = mGathering;
		skip(pData, g.getResumeOffset());
		// One permit per part buffer. It is taken before reading and given back after the job
		// runs. With 4 threads there are 5 permits, so reading the sixth part blocks until a write
		// finishes.
		Semaphore inMemory = new Semaphore(mExecutor.getMaxThreads() + 1);
		int index = g.getResumeIndex();
		// Walks [resumeOffset, rangeEnd) in part-size steps. For example, offset 0, part size 10
		// and range end 25 give parts (0,10), (10,10) and (20,5), with indices resumeIndex, +1 and
		// +2. No part is made when the resume offset is at or past the range end.
		for (long offset = g.getResumeOffset(); offset < g.getRangeEnd(); offset += g.getPartSize(), index++) {
			long length = Math.min(g.getPartSize(), g.getRangeEnd() - offset);
			inMemory.acquire();
			DataBuffer data;
			try {
				data = read(pData, offset, length);
			} catch (IOException e) {
				// No job exists yet to give the permit back, so a failed read returns it here.
				inMemory.release();
				throw e;
			}
			BaseWriteJob<?> job = newWriteJob(createWritePartCall(index, offset, length), data);
			// The job is added before it is submitted, so a failure from here on still finds it in
			// the list and waits for it.
			pJobs.add(job);
			mExecutor.execute(() -> {
				try {
					job.run();
				} finally {
					// Runs in finally so the permit comes back even when the job throws, which
					// keeps the reading loop from blocking forever.
					inMemory.release();
				}
			});
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private BaseWriteJob<?> newWriteJob(WriteCall<?> pCall, DataBuffer pData) {
		// Built as a raw type because the wildcard type of the call cannot be matched to
		// BaseWriteJob's type parameter.
		return new BaseWriteJob(pCall, pData, mConnector.getJobRetryHandler());
	}

	/**
	 * Waits for the parts already handed to the executor; with resume they stay for the next try,
	 * without it the upload is aborted.
	 */
	private void abortUnlessResumable(List<BaseWriteJob<?>> pJobs) {
		for (BaseWriteJob<?> job : pJobs) {
			try {
				job.get();
			} catch (Exception ignore) {
				// the failure that ends the upload is reported
			}
		}
		// A null resume info means the starter failed, so there is nothing to abort. With resume
		// allowed, the written parts are kept for the next try.
		if (mResumeInfo == null || mTransfer.isAllowResume()) {
			return;
		}
		try {
			abortMultipartUpload();
		} catch (Exception e) {
			// Only logged, so the exception that ended the upload is the one that reaches the
			// caller.
			sLog.warn("Unable to abort " + mTransfer + ": " + e);
		}
	}

	private static void skip(InputStream pData, long pCount) throws IOException {
		long left = pCount;
		while (left > 0) {
			// skip may return 0 without the stream having ended. In that case one byte is read to
			// tell a real end of data from a stall. For example, with a count of 100, a skip of 60
			// and then 0, the single read leaves 39.
			long skipped = pData.skip(left);
			if (skipped <= 0) {
				if (pData.read() < 0) {
					throw new IOException("Data ended at offset [" + (pCount - left) + "]");
				}
				skipped = 1;
			}
			left -= skipped;
		}
	}

	/**
	 * Reads the bytes of [pOffset, pOffset + pLength) in chunk-size reads.
	 */
	private DataBuffer read(InputStream pData, long pOffset, long pLength) throws IOException {
		DataBuffer result = new DataBuffer();
		// Sized to the smaller of the chunk size and the length, and at least 1. A chunk size of
		// 4096 with a length of 100 gives a 100-byte array, and a length of 0 gives 1 byte with no
		// reads.
		byte[] chunk = new byte[(int) Math.max(1, Math.min(mTransfer.getChunkSize(), Math.max(pLength, 1)))];
		long left = pLength;
		try (OutputStream out = result.openOutputStream()) {
			while (left > 0) {
				// Capped at the bytes left, so a read never takes bytes that belong to the next
				// part.
				int n = pData.read(chunk, 0, (int) Math.min(chunk.length, left));
				if (n < 0) {
					// Reports the absolute file offset where the data ended and the offset the
					// part needed.
					throw new IOException("Data ended at offset [" + (pOffset + pLength - left) + "], expecting ["
							+ (pOffset + pLength) + "]");
				}
				out.write(chunk, 0, n);
				left -= n;
			}
		}
		return result;
	}

	/**
	 * The configurator's gathering for the transfer.
	 */
	protected GatheringUpload configureUpload(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer) {
		try {
			// The checked InvalidRequestException is rethrown as IllegalStateException, keeping
			// its message and cause.
			return TrapTransferConfigurator.configureUpload(pConfig, pSpec, pTransfer);
		} catch (InvalidRequestException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public TrapTransfer getTransfer() {
		return mTransfer;
	}

	protected AbstractConnector<?, ?> getRemoteSession() {
		return mConnector;
	}

	public GatheringUpload getGatheringUpload() {
		return mGathering;
	}

	public void setGatheringUpload(GatheringUpload pGathering) {
		mGathering = pGathering;
	}

	public UploadTransfer getResumeInfo() {
		return mResumeInfo;
	}
}
