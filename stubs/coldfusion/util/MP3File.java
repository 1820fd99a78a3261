/*
 * Stand-in for the host server's MP3File: the length of an mp3 file, read with mp3agic.
 */
package coldfusion.util;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

public class MP3File {
	private final Mp3File mp3;

	public MP3File(String path) throws IOException, InvalidMP3FormatException {
		try {
			mp3 = new Mp3File(path);
		} catch (InvalidDataException | UnsupportedTagException e) {
			throw new InvalidMP3FormatException(path, e);
		}
	}

	/**
	 * The length in seconds.
	 */
	public double getDuration() {
		return mp3.getLengthInMilliseconds() / 1000.0;
	}

	public static class InvalidMP3FormatException extends Exception {
		public InvalidMP3FormatException(String path, Throwable cause) {
			super(path + " is not an mp3 file", cause);
		}
	}
}
