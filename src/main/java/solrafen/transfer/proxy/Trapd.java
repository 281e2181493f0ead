/*
 * Command-line entry point. It parses COMMAND URI [ARGS], opens a session for the URI through
 * TrapServices, runs that one command and always closes the session. Most commands pass a single
 * lambda to BaseProxySession.browse, which runs it on the browse executor with the connector's
 * retries; put and get use the session's upload and download instead. Output goes to the injected
 * print stream and create reads the injected input, so run works on any streams, not only the
 * process's own. run turns failures into exit codes and prints one error line.
 */
package solrafen.transfer.proxy;

import solrafen.clouds.hadoop.HdfsConnector;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.RemoteDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.transfer.proxy.session.BaseProxySession;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The start: opens a session for the command's URI, runs one command and closes the session.
 */
public class Trapd {

	/**
	 * put is the one command whose URI comes after the local file; execute reads the arguments in
	 * that order.
	 */
	static final String USAGE = String.join("\n",
			"usage: trapd COMMAND URI [ARGS]",
			"  info | ls [GLOB...] | lsr | stat | du | df | md5 | config",
			"  mkdir [-p] | rm [-r] | mv SRC... DEST | cp SRC... DEST",
			"  read OFFSET LENGTH   (bytes to stdout)",
			"  create               (stdin to the file)",
			"  trapd put LOCALFILE URI [--id ID] [--section UID:FIRST-LAST]",
			"  trapd get URI LOCALFILE");

	/**
	 * A command line that does not fit the usage.
	 */
	static class UsageException extends Exception {

		private static final long serialVersionUID = 1L;

		UsageException(String pMessage) {
			super(pMessage);
		}
	}

	private final PrintStream mOut;
	private final InputStream mIn;

	Trapd(PrintStream pOut, InputStream pIn) {
		mOut = pOut;
		mIn = pIn;
	}

	public static void main(String[] pArgs) {
		// The code returned by run becomes the process exit status.
		System.exit(new Trapd(System.out, System.in).run(pArgs, System.err));
	}

	/**
	 * Returns the exit code: 0 done, 1 an error (one line on pErr), 2 a usage error.
	 */
	int run(String[] pArgs, PrintStream pErr) {
		try {
			execute(pArgs);
			// Flushed before returning 0, so buffered output is written before System.exit.
			mOut.flush();
			return 0;
		} catch (UsageException e) {
			pErr.println(e.getMessage());
			pErr.println(USAGE);
			return 2;
		} catch (BrowseException e) {
			printError(pErr, e.getBrowseErrCode(), e);
		} catch (TrapException e) {
			printError(pErr, e.getError(), e);
		} catch (Exception e) {
			printError(pErr, e.getClass().getSimpleName(), e);
		}
		return 1;
	}

	/**
	 * One line: the code and the first line of the message (a remote error carries its stack).
	 */
	private static void printError(PrintStream pErr, Object pCode, Exception pEx) {
		// String.valueOf turns a null message into "null", so indexOf never sees null. For
		// example, "Not found\n\tat x" prints as "CODE: Not found".
		String message = String.valueOf(pEx.getMessage());
		int end = message.indexOf('\n');
		pErr.println(pCode + ": " + (end < 0 ? message : message.substring(0, end)).trim());
	}

	void execute(String[] pArgs) throws Exception {
		// Every command needs a command and a URI. put needs one more element because its URI sits
		// after the local file.
		if (pArgs.length < 2) {
			throw new UsageException("Missing command or URI");
		}
		String command = pArgs[0];
		boolean put = "put".equals(command);
		if (put && pArgs.length < 3) {
			throw new UsageException("Missing URI");
		}
		URI uri = toUri(pArgs[put ? 2 : 1]);
		List<String> args = new ArrayList<String>(Arrays.asList(pArgs).subList(put ? 3 : 2, pArgs.length));
		HdfsConnector.initializeService();
		// If opening fails the exception is thrown before the try, so close is only called on a
		// session that was opened.
		BaseProxySession session = new TrapServices().openSession(uri, new SessionConfig(), null);
		try {
			// The session may map the URI to its remote form. The local path is passed only for
			// put.
			execute(session, command, session.toRemoteUri(uri), put ? pArgs[1] : null, args);
		} finally {
			session.close();
		}
	}

	private void execute(BaseProxySession pSession, String pCommand, URI pUri, String pLocal, List<String> pArgs)
			throws Exception {
		switch (pCommand) {
		case "info":
			String info = pSession.browse(s -> s.remoteInfo(pUri));
			mOut.println(info);
			break;
		case "ls":
			// With no arguments the listing is unfiltered; otherwise every argument becomes a
			// pattern of the FileSet.
			FileSet filter = pArgs.isEmpty() ? null : new FileSet(pArgs.toArray(new String[0]));
			RemoteLs ls = pSession.browse(s -> s.remoteLs(pUri, filter));
			print(ls);
			break;
		case "lsr":
			RemoteLs lsr = pSession.browse(s -> s.remoteLsBatch(pUri, null, true, false));
			print(lsr);
			break;
		case "stat":
			RemoteLs stat = pSession.browse(s -> s.remoteStat(pUri, false));
			print(stat);
			break;
		case "du":
			RemoteDu du = pSession.browse(s -> s.remoteDu(pUri, null)).getDu();
			mOut.println("size=" + du.getSize() + " files=" + du.getFileCount() + " dirs=" + du.getDirCount()
					+ " links=" + du.getLinkCount());
			break;
		case "df":
			String df = pSession.browse(s -> s.remoteDf(pUri));
			mOut.println(df);
			break;
		case "md5":
			String md5 = pSession.browse(s -> s.remoteMd5sum(pUri));
			mOut.println(md5);
			break;
		case "config":
			Properties props = pSession.getProperties();
			// The keys pass through a TreeSet, so they print in sorted order.
			for (String key : new TreeSet<String>(props.stringPropertyNames())) {
				mOut.println(key + "=" + props.getProperty(key));
			}
			break;
		case "mkdir":
			// flag allows no argument or exactly this flag, so "mkdir -x" is a usage error.
			boolean parents = flag(pArgs, "-p");
			pSession.browse(s -> s.remoteMkdir(pUri, parents, null));
			break;
		case "rm":
			boolean recursive = flag(pArgs, "-r");
			// remoteRm has no result, so the lambda returns null to fit BrowseRequest.
			pSession.browse(s -> {
				s.remoteRm(pUri, recursive);
				return null;
			});
			break;
		case "mv":
		case "cp":
			// All arguments but the last are sources and the last is the destination, so at least
			// one of each is needed.
			if (pArgs.size() < 2) {
				throw new UsageException(pCommand + " needs SRC... DEST");
			}
			URI[] sources = new URI[pArgs.size() - 1];
			for (int i = 0; i < sources.length; i++) {
				// A value without a scheme separator becomes a path on the command URI; every
				// source and the destination are then mapped by the session, as the command URI
				// was.
				sources[i] = pSession.toRemoteUri(resolve(pUri, pArgs.get(i)));
			}
			URI dest = pSession.toRemoteUri(resolve(pUri, pArgs.get(pArgs.size() - 1)));
			boolean move = "mv".equals(pCommand);
			pSession.browse(s -> {
				if (move) {
					s.remoteMv(sources, dest);
				} else {
					s.remoteCp(sources, dest);
				}
				return null;
			});
			break;
		case "read":
			if (pArgs.size() != 2) {
				throw new UsageException("read needs OFFSET LENGTH");
			}
			long offset = number(pArgs.get(0));
			int length = (int) number(pArgs.get(1));
			DataBuffer buffer = pSession.browse(s -> s.remoteRead(pUri, new DataBuffer(), offset, length));
			// The fetched bytes go to the output stream unchanged, with no newline added.
			try (InputStream in = buffer.openInputStream()) {
				in.transferTo(mOut);
			}
			break;
		case "create":
			// All of the input is buffered before the remote create starts.
			DataBuffer data = new DataBuffer();
			try (OutputStream out = data.openOutputStream()) {
				mIn.transferTo(out);
			}
			pSession.browse(s -> {
				s.remoteCreate(pUri, data, null, null);
				return null;
			});
			break;
		case "put":
			put(pSession, pUri, pLocal, pArgs);
			break;
		case "get":
			if (pArgs.size() != 1) {
				throw new UsageException("get needs LOCALFILE");
			}
			// into a file beside the local one, which a failed download leaves as it was
			File part = new File(pArgs.get(0) + ".trapd-part");
			try {
				try (OutputStream out = new FileOutputStream(part)) {
					pSession.download(pUri, out);
				}
				Files.move(part.toPath(), new File(pArgs.get(0)).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// After a successful move the part file is gone and delete just returns false.
				// After a failure it removes the partial data.
				part.delete();
			}
			break;
		default:
			throw new UsageException("Unknown command [" + pCommand + "]");
		}
	}

	private void put(BaseProxySession pSession, URI pUri, String pLocal, List<String> pArgs) throws Exception {
		// A random id is used unless --id gives one.
		String id = UUID.randomUUID().toString();
		TransferSection section = null;
		// Options come in name and value pairs. A name at the end without a value, such as [--id],
		// is a usage error.
		for (int i = 0; i < pArgs.size(); i += 2) {
			if (i + 1 >= pArgs.size()) {
				throw new UsageException("Missing value of [" + pArgs.get(i) + "]");
			}
			String value = pArgs.get(i + 1);
			if ("--id".equals(pArgs.get(i))) {
				id = value;
			} else if ("--section".equals(pArgs.get(i))) {
				section = toSection(value);
			} else {
				throw new UsageException("Unknown option [" + pArgs.get(i) + "]");
			}
		}
		File local = new File(pLocal);
		// Size and times are read in one call. A missing local file fails here with an IOException
		// before anything is sent.
		BasicFileAttributes attrs = Files.readAttributes(local.toPath(), BasicFileAttributes.class);
		TrapTransfer transfer = new TrapTransfer(id, pUri, attrs.size());
		transfer.setTimeStamps(new StatTimes(attrs.lastModifiedTime().toMillis(), attrs.lastAccessTime().toMillis(),
				attrs.creationTime().toMillis()));
		transfer.setTransferSection(section);
		try (InputStream in = new FileInputStream(local)) {
			// The stream stays open until upload returns and is then closed by try-with-resources.
			pSession.upload(transfer, in);
		}
	}

	private static TransferSection toSection(String pValue) throws UsageException {
		// Splitting at the last colon and the last dash lets the UID hold colons and dashes.
		// "ab-c:3-5" gives the UID "ab-c", first part 3 and last part 5.
		int colon = pValue.lastIndexOf(':');
		int dash = pValue.lastIndexOf('-');
		// An empty UID (colon at index 0) or a missing dash after the colon is refused; for "u:3"
		// the dash index is -1, below the colon.
		if (colon <= 0 || dash < colon) {
			throw new UsageException("Section must be UID:FIRST-LAST, not [" + pValue + "]");
		}
		try {
			return new TransferSection(pValue.substring(0, colon), (int) number(pValue.substring(colon + 1, dash)),
					(int) number(pValue.substring(dash + 1)));
		} catch (IllegalArgumentException e) {
			throw new UsageException(e.getMessage());
		}
	}

	/**
	 * No argument gives false and exactly the flag gives true. Anything else, such as two words,
	 * is a usage error.
	 */
	private static boolean flag(List<String> pArgs, String pFlag) throws UsageException {
		if (pArgs.isEmpty()) {
			return false;
		}
		if (pArgs.size() == 1 && pArgs.get(0).equals(pFlag)) {
			return true;
		}
		throw new UsageException("Unexpected arguments " + pArgs);
	}

	private static long number(String pValue) throws UsageException {
		try {
			return Long.parseLong(pValue);
		} catch (NumberFormatException e) {
			throw new UsageException("Not a number [" + pValue + "]");
		}
	}

	private static URI toUri(String pValue) throws UsageException {
		try {
			URI result = new URI(pValue);
			// new URI accepts relative references, so the scheme is checked here; openSession
			// picks the session type by it.
			if (result.getScheme() == null) {
				throw new UsageException("URI without scheme [" + pValue + "]");
			}
			return result;
		} catch (java.net.URISyntaxException e) {
			throw new UsageException("Bad URI [" + pValue + "]: " + e.getMessage());
		}
	}

	/**
	 * A full URI as it is; a path on the session's URI otherwise.
	 */
	private static URI resolve(URI pSession, String pValue) throws UsageException {
		if (pValue.contains("://") || pValue.contains(":/")) {
			return toUri(pValue);
		}
		return RemoteFile.replacePath(pSession, pValue, true, false);
	}

	private void print(RemoteLs pLs) {
		// A null file list means the result holds only its target file, which is printed alone.
		if (pLs.getRemoteFiles() == null) {
			print(pLs.getTargetFile());
			return;
		}
		for (RemoteFile file : pLs.getRemoteFiles()) {
			print(file);
		}
	}

	private void print(RemoteFile pFile) {
		FileInfo info = pFile.getFileInfo();
		// Permissions are masked to 07777 and printed in octal, so 0755 prints as "755". The
		// modified time prints as an ISO-8601 instant.
		mOut.println((info.isDirectory() ? "d" : "-") + " " + Integer.toOctalString(info.getPerms() & 07777) + " "
				+ info.getLength() + " " + Instant.ofEpochMilli(info.getLastModified()) + " " + pFile.getURI().getPath());
	}
}
