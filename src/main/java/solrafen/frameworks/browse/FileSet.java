package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of glob patterns (*, ?, [..], {a,b}) matched against the base name of a remote file. A set
 * without globs matches every file; otherwise a file matches when any glob matches.
 */
public class FileSet {

	private final List<PathMatcher> mMatchers = new ArrayList<PathMatcher>();

	public FileSet(String... pGlobs) {
		for (String glob : pGlobs == null ? new String[0] : pGlobs) {
			mMatchers.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
		}
	}

	public boolean matches(RemoteFile pFile) {
		if (mMatchers.isEmpty()) {
			return true;
		}
		String name = pFile.getBaseName();
		if (name == null || name.isEmpty()) {
			return false;
		}
		for (PathMatcher matcher : mMatchers) {
			if (matcher.matches(Paths.get(name))) {
				return true;
			}
		}
		return false;
	}
}
