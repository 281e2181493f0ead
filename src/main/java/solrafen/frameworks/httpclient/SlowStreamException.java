package solrafen.frameworks.httpclient;

import java.io.IOException;

/**
 * A stream was halted because it was too slow; a retry may do better.
 */
public class SlowStreamException extends IOException
{
	private static final long serialVersionUID = 1L;

	public SlowStreamException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}
}
