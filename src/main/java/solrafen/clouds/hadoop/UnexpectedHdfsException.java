/*
 * An IOException carrying a message and cause, which HdfsUtils.unwrapIO strips to reach an
 * IOException cause.
 */
package solrafen.clouds.hadoop;

import java.io.IOException;

public class UnexpectedHdfsException extends IOException {

	public UnexpectedHdfsException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
