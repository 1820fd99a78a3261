/*
 * Stand-in for the host server's IOUtils: file copying.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IOUtils {
	/**
	 * Copies src into dest under the same name when dest is a directory, else to dest.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		File target = dest.isDirectory() ? new File(dest, src.getName()) : dest;
		Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
