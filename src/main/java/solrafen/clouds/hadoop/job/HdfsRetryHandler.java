/*
 * Decides whether a failed HDFS job attempt should run again. It first checks the attempt count
 * against the connector's retry limit, then asks HdfsErrors whether the failure is recoverable.
 * For a remote safe-mode failure it sleeps before agreeing to retry, and every decision is logged
 * with a message built by buildErrorMessage.
 */
package solrafen.clouds.hadoop.job;

import solrafen.clouds.hadoop.BaseHdfsConnector;
import solrafen.clouds.hadoop.HdfsErrors;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.JobRetryHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hdfs.server.namenode.SafeModeException;
import org.apache.hadoop.ipc.RemoteException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsRetryHandler implements JobRetryHandler
    {
    private static final Logger sLog = LoggerFactory.getLogger(HdfsRetryHandler.class);
    /**
     * Used only to read the maximum retry count; the constructor rejects null, so it is always
     * set.
     */
    private final BaseHdfsConnector mSession;

    public HdfsRetryHandler(BaseHdfsConnector pSession)
        {
        super();
        if(pSession == null)
            throw new IllegalArgumentException("Null session not allowed.");
        mSession = pSession;
        }

    /**
     * Builds a log prefix of the form "error: <class>[, err-code: ... | , err-class: ...], with
     * cause: <cause class or ->: ". For example, a RemoteException with no cause gives "error:
     * class org.apache.hadoop.ipc.RemoteException, err-class: <remote class>, with cause: -: ".
     */
    private static String buildErrorMessage(Throwable pThrowable)
        {
        String s = "-";
        if(pThrowable.getCause() != null)
            {
            s = pThrowable.getCause().getClass().getName();
            }
        String msg = "error: " + pThrowable.getClass();
        if (pThrowable instanceof BrowseException)
            {
            BrowseException be = (BrowseException) pThrowable;
            String detail = "";
            if (be.getBrowseErrCode() != null)
                {
                detail = be.getBrowseErrCode().getMessage();
                // When the error code has no message text, its own string form is logged instead,
                // so the err-code part is never blank for a non-null code.
                if (detail == null || detail.length() == 0)
                    detail = String.valueOf(be.getBrowseErrCode());
                }
            msg += ", err-code: " + detail;
            } else if (pThrowable instanceof RemoteException)
            {
            msg += ", err-class: " + ((RemoteException)pThrowable).getClassName();
            }

        return msg + ", with cause: " + s + ": ";
        }

    public boolean retryRequest(Throwable pThrowable, int pExecCount)
        {
        // A count equal to the limit is still eligible, and only counts above it stop. With a
        // limit of 3, counts 1 to 3 may retry and count 4 gives up.
        if (pExecCount > mSession.getJobsMaxRetryCount())
            {
            sLog.warn("Won't retry (exec count: " + pExecCount + ") after " + pThrowable);
            return false;
            }

        String msg = buildErrorMessage(pThrowable);

        if (HdfsErrors.isRecoverable(pThrowable))
            {
            // A wait of 0 means the retry happens at once, with no sleep.
            long wait = 0;
            if (pThrowable instanceof RemoteException)
                {
                RemoteException re = (RemoteException) pThrowable;
                if (SafeModeException.class.getName().equals(re.getClassName()))
                    {
                    wait = 5000; // default wait of 5 seconds in safe mode.
                    // Parse the string to get the delay.
                    Pattern p = Pattern.compile(".*Safe mode will be turned off automatically in (\\d*) seconds.*", Pattern.DOTALL);
                    Matcher m = p.matcher(re.getMessage());
                    if (m.matches())
                        {
                        try
                            {
                            long w = Long.parseLong(m.group(1));
                            if(sLog.isDebugEnabled())
                                sLog.debug("Parsed safe mode delay [" + w + "] seconds.");
                            // The parsed delay can only lengthen the wait. "in 30 seconds" gives
                            // 30000 ms, while "in 2 seconds" gives 2000, which is below 5000, so
                            // 5000 is kept.
                            if (w*1000 > wait)
                                wait = w * 1000;
                            } catch (Exception e)
                            {
                            sLog.info("Error parsing safe mode delay [" + m.group(1) + "], error: " + e);
                            }
                        }
                    }
                }
            if (sLog.isInfoEnabled())
                {
                String swait = "";
                if(wait > 0)
                    swait = ", backoff [" + wait + "] millis,";
                sLog.info("Will retry (exec count: " + pExecCount + ")" + swait + " after recoverable " + msg);
                }
            if (wait > 0)
                {
                try {
                    Thread.sleep(wait);
                    } catch (InterruptedException e)
                    {
                    // Restores the interrupt flag so callers can still see it, then declines the
                    // retry instead of retrying after a cut-short wait.
                    Thread.currentThread().interrupt();
                    return false;
                    }
                }
            return true;
            }
        sLog.warn("Won't retry (exec count: " + pExecCount + ") after " + msg);
        return false;
        }
    }
