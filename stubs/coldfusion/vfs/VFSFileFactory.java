/*
 * Stand-in for the host server's virtual file system, on local files only. The streams are
 * FileInputStream and FileOutputStream, as the callers cast them.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VFSFileFactory {
	public static File getFileObject(String path) {
		return new File(path);
	}

	public static File getFileObject(File parent, String name) {
		return new File(parent, name);
	}

	public static InputStream getInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	public static OutputStream getOutputStream(File file) throws IOException {
		return new FileOutputStream(file);
	}

	public static OutputStream getOutputStream(String path) throws IOException {
		return getOutputStream(getFileObject(path));
	}
}
