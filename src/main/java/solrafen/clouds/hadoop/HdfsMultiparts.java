/*
 * Runs a multipart upload on HDFS. A JSON partial file describes the transfer, and each uploaded
 * part is stored as its own file in a sibling folder named after the target plus ".parts".
 * Uploads, downloads and deletes go through the connector, while status, listing, concat and
 * rename go to its FileSystem. The usual order is: writePartialFile creates the partial and, if
 * asked, the part folder; uploadPart adds parts and registers them on the transfer; consolidate
 * joins them into the target and removes the folder. abortMultipartUpload or deletePartial clean
 * up instead. Reading a missing partial or listing a missing folder yields null rather than an
 * error.
 */
package solrafen.clouds.hadoop;

import solrafen.clouds.hadoop.model.HdfsTransferPart;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsMultiparts
{
	private static final Logger sLog = LoggerFactory.getLogger(HdfsMultiparts.class);

	public static final String PART_FOLDER_SUFFIX = ".parts";

	/**
	 * Keeps the same parent and appends the suffix to the last name, so /data/a.bin maps to
	 * /data/a.bin.parts.
	 */
	public static Path toPartFolder(Path pPath)
	{
		return new Path(pPath.getParent(), pPath.getName() + PART_FOLDER_SUFFIX);
	}

	public static URI toPartFolder(URI pFileUri)
	{
		return toPartFolder(HdfsUtils.createPath(pFileUri)).toUri();
	}

	/**
	 * The upload id is the transfer id, unchanged.
	 */
	public static String toUploadId(String pTransferId)
	{
		return pTransferId;
	}

	private final BaseHdfsConnector mConnector;

	public HdfsMultiparts(BaseHdfsConnector pConnector)
	{
		if (pConnector == null)
			throw new IllegalArgumentException("Null HDFS connector not allowed");

		mConnector = pConnector;
	}

	BaseHdfsConnector getConnector()
	{
		return mConnector;
	}

	FileSystem getFileSystem()
	{
		return getConnector().getFileSystem();
	}

	public Path getPartialPath(final URI pUri)
	{
		return getConnector().getPartialPath(pUri);
	}

	/**
	 * Downloads the whole partial into memory and parses it as JSON along with the file's
	 * modification time. Returns null when the file is missing or empty, or when its JSON cannot
	 * be parsed; a parse error is only logged. A directory at that path raises an IOException that
	 * goes through the catch below.
	 */
	public PartialFile readPartialFile(URI pUri) throws IOException
	{
		Path partial = getPartialPath(pUri);

		if (sLog.isDebugEnabled())
			sLog.debug("Reading partial file from [" + HdfsUtils.getPath(partial) + "]");

		FileStatus stat = null;

		try
		{
			stat = getFileSystem().getFileStatus(partial);
			if (stat.isDirectory())
				throw new IOException("Unexpected directory [" + HdfsUtils.getPath(partial) + "]");

			// The buffer is presized to the file length so it does not have to grow while
			// downloading.
			ByteArrayOutputStream baos = new ByteArrayOutputStream((int) stat.getLen());

			getConnector().download(partial.toUri(), 0L, stat.getLen(), baos);

			byte[] bb = baos.toByteArray();

			PartialFile p = null;
			if (bb.length > 0)
			{
				try
				{
					p = PartialFile.fromJson(bb,
							stat.getModificationTime());
				}
				catch (IOException io)
				{
					final String err = "Unable to read json from [" + HdfsUtils.getPath(partial) +
							"], downloaded [" + baos.size() + "] bytes, error: " + io;
					sLog.warn(err);
					if (sLog.isDebugEnabled())
						sLog.debug("stack trace for [" + err + "]", io);
				}
			}

			return p;
		}
		catch (IOException io)
		{
			// After unwrapping, only a not-found error means there is no partial; every other
			// failure propagates to the caller.
			final IOException io1 = HdfsUtils.unwrapIO(io);
			if (!(io1 instanceof FileNotFoundException))
				throw io1;
			return null;
		}
	}

	/**
	 * Uploads the JSON and optionally applies the given times. It then reads the stored
	 * modification time back as the initiated date, so this date matches the time readPartialFile
	 * later passes to fromJson. Because setTimes runs first, a modification time supplied in pStat
	 * is the one recorded.
	 */
	public void writePartialFile(final PartialFile pPartial, boolean pNeedPartFolder, final StatTimes pStat)
			throws IOException
	{
		if (sLog.isDebugEnabled())
			sLog.debug("Writing partial file to [" + pPartial.getPartialPath().getPath() + "]");

		byte[] bytes = pPartial.toJsonBytes();
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

		getConnector().upload(bais, pPartial.getPartialPath(), bytes.length, false);

		if (pStat != null)
			getConnector().setTimes(pPartial.getPartialPath(), pStat);

		// get the modification time from FileSystem
		FileStatus stat = getFileSystem().getFileStatus(HdfsUtils.createPath(pPartial.getPartialPath()));

		pPartial.setInitiatedDate(stat.getModificationTime());

		// The part folder is created only on request; uploadPart writes its part files inside this
		// folder.
		if (pNeedPartFolder)
			getConnector().getFileSystem().mkdirs(HdfsUtils.createPath(pPartial.getPartFolder()));
	}

	/**
	 * Builds one part per entry of the part folder. Returns null when the folder does not exist,
	 * which deletePartial and deleteUnselectedParts treat as nothing to delete.
	 */
	public HdfsTransferPart[] listTransferParts(final PartialFile pPartial) throws IOException
	{
		if (sLog.isDebugEnabled())
			sLog.debug("Listing transfer parts for [" + pPartial + "]");

		try
		{
			FileStatus[] stats = getFileSystem().listStatus(HdfsUtils.createPath(pPartial.getPartFolder()));

			return HdfsTransferPart.toParts(stats);
		}
		catch (IOException io)
		{
			final IOException io1 = HdfsUtils.unwrapIO(io);
			if (io1 instanceof FileNotFoundException)
				return null;
			throw io1;
		}
	}

	/**
	 * Deletes each existing part that is missing from pSelected, limited to pSection when one is
	 * given. For example, existing parts 1, 2 and 3 with only 2 selected and a null section delete
	 * 1 and 3. A null pExisting returns at once; pSelected must not be null. Matching relies on
	 * TransferPart equality and hashing.
	 */
	public void deleteUnselectedParts(final PartialFile pPartial, final HdfsTransferPart[] pExisting,
			final TransferPart[] pSelected, TransferSection pSection)
			throws IOException
	{
		if (pExisting == null)
			return;

		if (sLog.isDebugEnabled())
			sLog.debug("Deleting unselected parts. Selected [" + pSelected.length + "] / existing [" +
					pExisting.length + "] parts for section [" + pSection + "]");

		Path folder = HdfsUtils.createPath(pPartial.getPartFolder());
		HashSet<TransferPart> hash = new HashSet<TransferPart>();
		hash.addAll(Arrays.asList(pSelected));

		for (TransferPart p : pExisting)
		{
			if (!hash.contains(p) && (pSection == null || p.inSection(pSection)))
			{
				Path f = new Path(folder, p.getPartName());
				getConnector().deleteFile(f.toUri());
			}
		}
	}

	/**
	 * The partial is deleted first. With pDeleteParts, each listed part is deleted, then the
	 * folder; a folder that is still not empty is only logged.
	 */
	public void deletePartial(final PartialFile pPartial, boolean pDeleteParts)
			throws IOException
	{
		if (sLog.isDebugEnabled())
			sLog.debug("Deleting partial [" + pPartial + "], and parts [" + pDeleteParts + "]");

		getConnector().deleteFile(pPartial.getPartialPath());

		if (pDeleteParts)
		{
			HdfsTransferPart[] parts = listTransferParts(pPartial);
			if (parts != null)
			{
				for (HdfsTransferPart part : parts)
					getConnector().deleteFile(part.getFileStatus().getPath().toUri());
			}

			try
			{
				getConnector().deleteFile(pPartial.getPartFolder());
			}
			catch (PathIsNotEmptyDirectoryException e)
			{
				// a folder that cannot be removed is only reported
				sLog.warn("Unable to delete folder [" + pPartial.getPartFolder().getPath() + "], error: "
						+ e);
			}
		}
	}

	/**
	 * Example: parts with indices 3, 1 and 2 are sorted to 1, 2, 3. Parts 2 and 3 are concatenated
	 * onto part 1's file, that file is renamed to the target, and the part folder is deleted
	 * recursively. A single part is renamed directly. Having no parts, or a rename that returns
	 * false, raises IOException.
	 */
	public void consolidate(final UploadTransfer pUpload)
			throws IOException
	{
		if (sLog.isDebugEnabled())
			sLog.debug("Consolidating upload [" + pUpload + "]");

		TransferPart[] parts = pUpload.getParts();
		if (parts == null || parts.length == 0)
			throw new IOException("No part found to consolidate [" + pUpload + "]");

		// Sorting is required because concat appends the sources in array order.
		Arrays.sort(parts, TransferPart.BY_INDEX);

		PartialFile partial = pUpload.getPartialFile();

		Path[] paths = HdfsTransferPart.toFilePath(parts);

		// concatenate all parts into the first one, then move it to the target
		if (paths.length > 1)
			getConnector().getFileSystem().concat(paths[0], Arrays.copyOfRange(paths, 1, paths.length));
		if (!getConnector().getFileSystem().rename(paths[0], HdfsUtils.createPath(partial.getTargetPath())))
			throw new IOException("Unable to rename [" + paths[0] + "] to [" + partial.getTargetPath().getPath() + "]");

		getConnector().getFileSystem().delete(HdfsUtils.createPath(partial.getPartFolder()), true);
	}

	/**
	 * Removes the partial file, then deletes the part folder recursively along with any uploaded
	 * parts.
	 */
	public void abortMultipartUpload(final UploadTransfer pUpload) throws IOException
	{
		if (sLog.isDebugEnabled())
			sLog.debug("Aborting upload [" + pUpload + "]");

		PartialFile partial = pUpload.getPartialFile();

		getConnector().deleteFile(partial.getPartialPath());

		getConnector().getFileSystem().delete(HdfsUtils.createPath(partial.getPartFolder()), true);
	}

	/**
	 * Writes the part into the part folder, named from the transfer id and destination block,
	 * using the partial's part size and pAppend. It then reads the file status back to build the
	 * part, and adds the part to the upload so consolidate later finds it through getParts.
	 */
	public HdfsTransferPart uploadPart(final UploadTransfer pUpload, int pDestBlock, final InputStream pStream,
			long pLength, boolean pAppend)
			throws IOException
	{
		if (sLog.isDebugEnabled())
		{
			sLog.debug("Uploading part [" + pDestBlock + "], length [" + pLength + "] for upload [" + pUpload + "]");
			sLog.debug("Partial file: " + pUpload.getPartialFile());
		}

		Path path = new Path(
				HdfsUtils.createPath(pUpload.getPartialFile().getPartFolder()),
				HdfsTransferPart.toTransferPartName(pUpload.getPartialFile().getTransferId(), pDestBlock));

		getConnector().upload(pStream, path.toUri(), pLength, pUpload.getPartialFile().getPartSize(), pAppend);

		FileStatus st = getConnector().getFileSystem().getFileStatus(path);
		HdfsTransferPart part = HdfsTransferPart.withStatus(st);

		pUpload.addPart(part);

		return part;
	}

}
