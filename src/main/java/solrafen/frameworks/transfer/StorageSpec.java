package solrafen.frameworks.transfer;

/**
 * Limits of a storage that decide how an upload is cut; a Long.MAX_VALUE size means no limit.
 */
public interface StorageSpec {

	long getMaximumPutSize();

	boolean hasMultipartSupport();

	boolean isDynamicPartAllowed();

	long getMinimumPartSize();

	long getMaximumPartSize();

	int getMaximumPartCount();

	long getMaximumFileSize();
}
