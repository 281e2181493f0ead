package solrafen.frameworks.transfer;

/**
 * How the data of an upload is gathered into parts.
 */
public enum GatheringPolicy {
	/**
	 * Parts of the part size, the last one shorter.
	 */
	FIXED_SIZE
}
