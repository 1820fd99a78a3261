/*
 * A plain holder for one slide's values. Each field is filled only through its setter, and no
 * setter checks its value. setDimension is the only setter that sets two fields, width and height,
 * in one call.
 */
package coldfusion.document;

/**
 * What a presentation keeps of one slide: its page, size, timing, media, presenter and text.
 */
public class SlideData {
	private String title;
	private String url;
	private String wrapper;
	/**
	 * Width and height have no separate setters; setDimension always writes them as a pair.
	 */
	private int width;
	private int height;
	private int duration;
	private String audioUrl;
	private String videoUrl;
	private int speakerIndex;
	private int backgroundIndex;
	private String notes;
	/**
	 * The setter stores any string. The advance values accepted elsewhere are named in
	 * InvalidAdvanceTypeException: auto, never and click.
	 */
	private String advance;
	private String textContent;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWrapper(String wrapper) {
		this.wrapper = wrapper;
	}

	public void setDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setSpeakerIndex(int speakerIndex) {
		this.speakerIndex = speakerIndex;
	}

	public void setBackgroundIndex(int backgroundIndex) {
		this.backgroundIndex = backgroundIndex;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setAdvance(String advance) {
		this.advance = advance;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}
}
