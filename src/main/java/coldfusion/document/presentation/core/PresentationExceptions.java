/*
 * Each presentation error is its own static nested subclass of ApplicationException, so a caller
 * or test can catch or expect one exact case. Most constructors build a fixed message around the
 * value passed in, such as the src, slide number, file path or presenter name.
 * PresentationException carries a cause and no message of its own. InvalidAudioFileException takes
 * either a bare file name or a file name with a cause. Several exceptions take no argument,
 * because their message needs no value.
 */
package coldfusion.document.presentation.core;

import coldfusion.runtime.ApplicationException;

/**
 * The errors of the presentation tags and service. Each message names the offending value.
 */
public class PresentationExceptions {

	/**
	 * PresentationTag wraps the IOException from creating or finding the presentation directory in
	 * this exception. A test also expects it from exportToPPT when the background colour is a
	 * named colour such as blue.
	 */
	public static class PresentationException extends ApplicationException {
		public PresentationException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * exportToPPT throws this when the HTML is the empty string and no src is given.
	 */
	public static class EmptySlideException extends ApplicationException {
		public EmptySlideException() {
			super("A slide needs either body content or a src attribute.");
		}
	}

	/**
	 * The tests show this for a src that is a directory, and for a relative src whose base URL
	 * cannot be parsed.
	 */
	public static class InvalidSrcException extends ApplicationException {
		public InvalidSrcException(String src) {
			super("The src attribute " + src + " does not name a readable file or URL.");
		}
	}

	/**
	 * processPPT throws this for a number outside the deck; asking for slide 4 of a three-slide
	 * deck is one example.
	 */
	public static class InvalidSlideNumberException extends ApplicationException {
		public InvalidSlideNumberException(int slidenumber) {
			super("Slide number " + slidenumber + " is not in the presentation.");
		}
	}

	public static class PowerPointProcessorException extends ApplicationException {
		public PowerPointProcessorException(String reason) {
			super("The PowerPoint file could not be converted: " + reason);
		}
	}

	public static class InvalidImageException extends ApplicationException {
		public InvalidImageException(String image) {
			super("The presenter image " + image + " is not a file.");
		}
	}

	public static class InvalidLogoException extends ApplicationException {
		public InvalidLogoException(String logo) {
			super("The presenter logo " + logo + " is not a file.");
		}
	}

	public static class InvalidEmailException extends ApplicationException {
		public InvalidEmailException(String email) {
			super("The presenter e-mail " + email + " is not a valid address.");
		}
	}

	public static class PPTXNotSupportedException extends ApplicationException {
		public PPTXNotSupportedException() {
			super("A .pptx file cannot be the src of a slide; save it as .ppt.");
		}
	}

	public static class InvalidAudioFileException extends ApplicationException {
		public InvalidAudioFileException(String audio) {
			super("The audio file " + audio + " is not an mp3 file.");
		}

		/**
		 * The cause is attached after construction through Throwable.initCause, which a throwable
		 * accepts at most once.
		 */
		public InvalidAudioFileException(String audio, Throwable cause) {
			this(audio);
			initCause(cause);
		}
	}

	public static class InvalidVideoFileException extends ApplicationException {
		public InvalidVideoFileException(String video) {
			super("The video file " + video + " is not an flv or swf file.");
		}
	}

	public static class InvalidAdvanceTypeException extends ApplicationException {
		public InvalidAdvanceTypeException(String advance) {
			super("The advance value " + advance + " is not one of auto, never and click.");
		}
	}

	public static class PathNotAccessibleException extends ApplicationException {
		public PathNotAccessibleException() {
			super("An absolute media path is not accessible; give it relative to the page.");
		}
	}

	public static class AudioFileNotFoundException extends ApplicationException {
		public AudioFileNotFoundException(String audio) {
			super("The audio file " + audio + " does not exist.");
		}
	}

	public static class VideoFileNotFoundException extends ApplicationException {
		public VideoFileNotFoundException(String video) {
			super("The video file " + video + " does not exist.");
		}
	}

	/**
	 * PresentationTag.doStartTag throws this for format ppt when the destination exists and
	 * overwrite is false, before any slide is made.
	 */
	public static class FileAlreadyExistsException extends ApplicationException {
		public FileAlreadyExistsException(String path) {
			super("The file " + path + " already exists and overwrite is off.");
		}
	}

	/**
	 * The message names ppt and html, the two formats that PresentationTag.doEndTag acts on.
	 */
	public static class FormatInvalidException extends ApplicationException {
		public FormatInvalidException() {
			super("The presentation format must be ppt or html.");
		}
	}

	public static class PresenterNotFoundException extends ApplicationException {
		public PresenterNotFoundException(String presenter) {
			super("No presenter named " + presenter + " is declared in the presentation.");
		}
	}
}
