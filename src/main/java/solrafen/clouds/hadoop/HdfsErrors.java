package solrafen.clouds.hadoop;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.httpclient.HttpErrors;
import solrafen.frameworks.httpclient.SlowStreamException;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.IOException;

import org.apache.hadoop.hdfs.server.namenode.LeaseExpiredException;
import org.apache.hadoop.hdfs.server.namenode.SafeModeException;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.ipc.StandbyException;
import org.apache.hadoop.security.AccessControlException;

/**
 * 
 * The purpose of this class is to pull out HDFS specific recoverable errors and
 * translate them into FASP recoverable errors.
 * 
 */
public class HdfsErrors {

	/**
	 * the global instance of a translator
	 */
	public static final ErrorTranslator TRANSLATOR = new ErrorTranslator() {

		@Override
		/**
		 * uses global utility method to translate the client error
		 */
		public Throwable translate(Throwable pT) {
			// pT is typed Throwable, so this calls the Throwable overload, which routes
			// IOExceptions on.
			return HdfsErrors.translateToTrap(pT);
		}
	};

	/**
	 * checks for errors that are recoverable (see list)
	 * 
	 * @param pThrowable
	 *            the error we got
	 * 
	 * @return true if we can recover
	 */
	public static boolean isRecoverable(Throwable pThrowable) {
		if (pThrowable instanceof BaseReadJob.IncompleteRead
				|| pThrowable instanceof SlowStreamException)
		{
			return true;

		} else if (pThrowable instanceof RemoteException) {
			// Server-side errors arrive wrapped, so they are matched by the remote class name, not
			// by instanceof.
			RemoteException re = (RemoteException) pThrowable;

			// retry as we are in fail over mode
			if (StandbyException.class.getName().equals(re.getClassName())) {
				// A standby namenode means an HA failover is in progress, and a retry can reach
				// the active one.
				return true;
			}

			// master is in SAFE mode
			if (SafeModeException.class.getName().equals(re.getClassName())) {
				// A namenode in safe mode refuses writes until it leaves it, so waiting and
				// retrying can succeed.
				return true;
			}

			// renew the lease
			if (LeaseExpiredException.class.getName().equals(re.getClassName())) {
				return true;
			}
		}

		// unwrap BrowseException so that the thrown exception
		// has the proper recoverable status
		if (pThrowable instanceof BrowseException
				&& pThrowable.getCause() != null) {
			// Only one level is unwrapped. A BrowseException with a null cause is checked as it
			// is.
			pThrowable = pThrowable.getCause();
		}

		// delegate to the HTTP client recoverable check
		return HttpErrors.hasRecoverableCause(pThrowable);
	}

	/**
	 * translates an IO error to a Trap exception
	 * 
	 * @param pEx
	 *            the underlying IO exception
	 * @return a FASP exception that is proper
	 */
	public static TrapException translateToTrap(IOException pEx) {
		// now do the translation
		if (pEx instanceof AccessControlException) {
			// Permission failures are reported as login errors, not transfer errors.
			return new TrapException(TrapError.INVALID_LOGIN_PASSWORD,
					"Access Denied", pEx);
		}

		// String.valueOf gives the exception class plus its message. Non-IO throwables never reach
		// this and are passed through unchanged.
		return new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(pEx),
				pEx);
	}

	/**
	 * returns a traplib compatible exception for any throwable error
	 * 
	 * @param pThrowable
	 *            underlying throwable
	 * @return exception that can be handled in traplib (if possible)
	 */
	public static Throwable translateToTrap(Throwable pThrowable) {
		// check if IO is the case
		if (pThrowable instanceof IOException)
			return translateToTrap((IOException) pThrowable);

		// just punt it through
		return pThrowable;
	}

}
