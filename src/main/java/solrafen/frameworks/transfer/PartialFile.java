/*
 * Writes the upload record with toJsonBytes as one flat JSON object of seven snake_case keys, and
 * reads it back with fromJson, which takes the initiated date from its caller. fromJson needs the
 * six values the constructor takes, read through value, text and number, while transfer_unique_id
 * may be absent or null. The unique id and the initiated date are the only mutable fields and are
 * filled after construction.
 */
package solrafen.frameworks.transfer;

import java.io.IOException;
import java.net.URI;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The record of a multipart upload in progress, kept as JSON in the partial file beside the
 * target. The initiated date is not stored: it is the partial file's modification time.
 */
public class PartialFile {

	/**
	 * One mapper serves every instance; it only builds and parses trees and writes them, with no
	 * binding settings.
	 */
	private static final ObjectMapper sMapper = new ObjectMapper();

	private final URI mTargetPath;
	private final long mFinalSize;
	private final long mPartSize;
	private final URI mPartialPath;
	private final URI mPartFolder;
	private final String mTransferId;
	/**
	 * Null until set; a null id is written as JSON null and read back as null.
	 */
	private String mTransferUniqueId;
	/**
	 * Zero until setInitiatedDate; it is never part of the JSON.
	 */
	private long mInitiatedDate;

	public PartialFile(URI pTarget, long pFinalSize, long pPartSize, URI pPartialPath, URI pPartFolder,
			String pTransferId) {
		mTargetPath = pTarget;
		mFinalSize = pFinalSize;
		mPartSize = pPartSize;
		mPartialPath = pPartialPath;
		mPartFolder = pPartFolder;
		mTransferId = pTransferId;
	}

	public URI getTargetPath() {
		return mTargetPath;
	}

	public long getFinalSize() {
		return mFinalSize;
	}

	public long getPartSize() {
		return mPartSize;
	}

	public URI getPartialPath() {
		return mPartialPath;
	}

	public URI getPartFolder() {
		return mPartFolder;
	}

	public String getTransferId() {
		return mTransferId;
	}

	public String getTransferUniqueId() {
		return mTransferUniqueId;
	}

	public void setTransferUniqueId(String pId) {
		mTransferUniqueId = pId;
	}

	public long getInitiatedDate() {
		return mInitiatedDate;
	}

	public void setInitiatedDate(long pDate) {
		mInitiatedDate = pDate;
	}

	public byte[] toJsonBytes() throws IOException {
		ObjectNode node = sMapper.createObjectNode();
		// URIs are stored as their string form, so URI.create in fromJson can parse them back; the
		// sizes are stored as JSON numbers.
		node.put("target", mTargetPath.toString());
		node.put("final_size", mFinalSize);
		node.put("part_size", mPartSize);
		node.put("partial_path", mPartialPath.toString());
		node.put("part_folder", mPartFolder.toString());
		node.put("transfer_id", mTransferId);
		// A null unique id is written here as a JSON null, which fromJson turns back into null.
		node.put("transfer_unique_id", mTransferUniqueId);
		return sMapper.writeValueAsBytes(node);
	}

	/**
	 * Bad JSON or a missing value throws IOException.
	 */
	public static PartialFile fromJson(byte[] pBytes, long pInitiatedDate) throws IOException {
		JsonNode node = sMapper.readTree(pBytes);
		// An empty document or one whose root is an array or a scalar is refused before any key is
		// read.
		if (node == null || !node.isObject()) {
			throw new IOException("Not a partial file object");
		}
		// Each required key goes through text or number, so a missing or null key throws before
		// the object is built.
		PartialFile result = new PartialFile(URI.create(text(node, "target")), number(node, "final_size"),
				number(node, "part_size"), URI.create(text(node, "partial_path")),
				URI.create(text(node, "part_folder")), text(node, "transfer_id"));
		JsonNode unique = node.get("transfer_unique_id");
		// Unlike the required keys, the unique id is optional: absent or JSON null gives null, and
		// any other node is taken as its text.
		result.setTransferUniqueId(unique == null || unique.isNull() ? null : unique.asText());
		result.setInitiatedDate(pInitiatedDate);
		return result;
	}

	private static JsonNode value(JsonNode pNode, String pKey) throws IOException {
		JsonNode value = pNode.get(pKey);
		// A JSON null counts as missing, the same as an absent key.
		if (value == null || value.isNull()) {
			throw new IOException("Missing [" + pKey + "] in partial file");
		}
		return value;
	}

	private static String text(JsonNode pNode, String pKey) throws IOException {
		// asText gives the text form of any node, so a number such as 5 is read as "5".
		return value(pNode, pKey).asText();
	}

	private static long number(JsonNode pNode, String pKey) throws IOException {
		JsonNode value = value(pNode, pKey);
		// Only a numeric node in the long range passes; a quoted number such as "5" is refused.
		if (!value.canConvertToLong()) {
			throw new IOException("Not a number: [" + pKey + "] in partial file");
		}
		return value.asLong();
	}

	@Override
	public String toString() {
		return "partial [" + mPartialPath + "] of [" + mTargetPath + "], final size [" + mFinalSize + "], part size ["
				+ mPartSize + "], transfer [" + mTransferId + "], unique id [" + mTransferUniqueId + "]";
	}
}
