/*
 * Stand-in for the SWF library's Header: the frame size, frame rate and frame count of a movie.
 */
package macromedia.swf;

import macromedia.swf.types.Rect;

public class Header {
	public Rect size;
	public int rate;
	public int framecount;
}
