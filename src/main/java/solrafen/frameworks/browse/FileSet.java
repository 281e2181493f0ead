package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A set of glob patterns matched against the base name of a remote file. Supported: {@code *}
 * (any run of characters), {@code ?} (one character), {@code [abc]}, {@code [a-z]} and the
 * negations {@code [!abc]} / {@code [^abc]}, {@code {a,b}} alternatives, and {@code \} to escape
 * the next character. A set without globs matches every file; otherwise a file matches when any
 * glob matches.
 */
public class FileSet {

	private final String[] mGlobs;
	private final List<Pattern> mPatterns;

	/**
	 * @throws IllegalArgumentException if a glob is malformed
	 */
	public FileSet(String... pGlobs) {
		mPatterns = new ArrayList<Pattern>();
		List<String> globs = new ArrayList<String>();
		if (pGlobs != null) {
			for (String glob : pGlobs) {
				if (glob == null) {
					continue;
				}
				globs.add(glob);
				mPatterns.add(Pattern.compile(toRegex(glob), Pattern.DOTALL));
			}
		}
		mGlobs = globs.toArray(new String[globs.size()]);
	}

	public boolean matches(RemoteFile pFile) {
		if (mPatterns.isEmpty()) {
			return true;
		}
		if (pFile == null) {
			return false;
		}
		String name = pFile.getBaseName();
		if (name == null) {
			name = "";
		}
		for (Pattern p : mPatterns) {
			if (p.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	static String toRegex(String pGlob) {
		StringBuilder sb = new StringBuilder(pGlob.length() * 2);
		int braceDepth = 0;
		int i = 0;
		int n = pGlob.length();

		while (i < n) {
			char c = pGlob.charAt(i++);
			switch (c) {
				case '\\':
					if (i >= n) {
						throw new IllegalArgumentException("Glob [" + pGlob + "] ends with an escape");
					}
					appendLiteral(sb, pGlob.charAt(i++));
					break;
				case '*':
					sb.append(".*");
					break;
				case '?':
					sb.append('.');
					break;
				case '[':
					i = appendClass(sb, pGlob, i);
					break;
				case '{':
					sb.append("(?:");
					braceDepth++;
					break;
				case '}':
					if (braceDepth > 0) {
						sb.append(')');
						braceDepth--;
					} else {
						appendLiteral(sb, c);
					}
					break;
				case ',':
					if (braceDepth > 0) {
						sb.append('|');
					} else {
						appendLiteral(sb, c);
					}
					break;
				default:
					appendLiteral(sb, c);
					break;
			}
		}

		if (braceDepth > 0) {
			throw new IllegalArgumentException("Glob [" + pGlob + "] has an unclosed '{'");
		}
		return sb.toString();
	}

	/**
	 * Appends the character class that starts after the '[' at pStart - 1 and returns the index
	 * after its closing ']'.
	 */
	private static int appendClass(StringBuilder pSb, String pGlob, int pStart) {
		int n = pGlob.length();
		int i = pStart;
		StringBuilder cls = new StringBuilder("[");

		if (i < n && (pGlob.charAt(i) == '!' || pGlob.charAt(i) == '^')) {
			cls.append('^');
			i++;
		}

		boolean first = true;
		while (true) {
			if (i >= n) {
				throw new IllegalArgumentException("Glob [" + pGlob + "] has an unclosed '['");
			}
			char c = pGlob.charAt(i++);
			if (c == ']' && !first) {
				break;
			}
			first = false;
			boolean escaped = false;
			if (c == '\\' && i < n) {
				c = pGlob.charAt(i++);
				escaped = true;
			}
			if (c == '-' && !escaped) {
				cls.append('-');
			} else if (Character.isLetterOrDigit(c)) {
				cls.append(c);
			} else {
				cls.append('\\').append(c);
			}
		}

		cls.append(']');
		pSb.append(cls);
		return i;
	}

	private static void appendLiteral(StringBuilder pSb, char pChar) {
		if (Character.isLetterOrDigit(pChar) || pChar == '_') {
			pSb.append(pChar);
		} else {
			pSb.append(Pattern.quote(String.valueOf(pChar)));
		}
	}

	@Override
	public String toString() {
		return Arrays.toString(mGlobs);
	}
}
