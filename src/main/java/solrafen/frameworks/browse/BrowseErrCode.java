package solrafen.frameworks.browse;

/**
 * Error codes of the browse operations, each with a human readable message.
 */
public enum BrowseErrCode {

	NO_SUCH_FILE_OR_DIRECTORY("No such file or directory"),
	NO_PARENT_DIRECTORY("Parent directory does not exist"),
	DIRECTORY_NOT_EMPTY("Directory not empty"),
	PATH_ALREADY_EXISTS("Path already exists"),
	IO_ERROR("I/O error"),
	OUT_OF_MEMORY("Out of memory"),
	SESSION_OPERATION_ERROR("Session operation failed");

	private final String mMessage;

	private BrowseErrCode(String pMessage) {
		mMessage = pMessage;
	}

	public String getMessage() {
		return mMessage;
	}
}
