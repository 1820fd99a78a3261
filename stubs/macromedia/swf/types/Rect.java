/*
 * Stand-in for the SWF library's Rect: a rectangle in twips.
 */
package macromedia.swf.types;

public class Rect {
	public int xMin;
	public int xMax;
	public int yMin;
	public int yMax;

	public int getWidth() {
		return xMax - xMin;
	}

	public int getHeight() {
		return yMax - yMin;
	}
}
