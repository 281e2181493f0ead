package solrafen.frameworks.httpclient;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class HttpErrors
{
	private HttpErrors()
	{
	}

	/**
	 * True when the error or one of its causes is a network failure worth another try: a socket
	 * timeout, a refused connection or another socket error.
	 */
	public static boolean hasRecoverableCause(Throwable pThrowable)
	{
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
		for (Throwable t = pThrowable; t != null && seen.add(t); t = t.getCause())
		{
			// ConnectException is a SocketException
			if (t instanceof SocketTimeoutException || t instanceof SocketException)
				return true;
		}
		return false;
	}
}
