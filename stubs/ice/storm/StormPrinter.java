/*
 * Stand-in for the HTML renderer's printer: lays the document out at the imageable width over the
 * scale, measures it at that scale and paints its first page.
 */
package ice.storm;

import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JEditorPane;
import javax.swing.text.View;

public class StormPrinter {
	private final JEditorPane pane;
	private StormPageFormat format;

	StormPrinter(JEditorPane pane) {
		this.pane = pane;
	}

	public void setStormPageFormat(StormPageFormat format) {
		this.format = format;
	}

	/**
	 * The size of the document at the format's scale: laid out at the imageable width over the
	 * scale, then scaled. Content that cannot be wrapped, such as a wide image, makes it wider than
	 * the imageable width.
	 */
	public Dimension getDimension() {
		Dimension size = layout();
		double scale = format.getScale();
		return new Dimension((int) Math.round(size.width * scale), (int) Math.round(size.height * scale));
	}

	/** How many imageable heights the document at the format's scale fills. */
	public int getPageCount() {
		return Math.max(1, (int) Math.ceil(getDimension().getHeight() / format.getImageableHeight()));
	}

	/** Paints the first page at the format's scale. */
	public void print(Graphics2D g) {
		Dimension size = layout();
		pane.setSize(size);
		double scale = format.getScale();
		Graphics2D page = (Graphics2D) g.create();
		page.scale(scale, scale);
		page.clipRect(0, 0, size.width, (int) (format.getImageableHeight() / scale));
		pane.paint(page);
		page.dispose();
	}

	/** The unscaled size of the document laid out at the imageable width over the scale. */
	private Dimension layout() {
		int width = (int) Math.ceil(format.getImageableWidth() / format.getScale());
		// Swing lays a page out to its full height only when it is given room for it.
		pane.setSize(width, Short.MAX_VALUE);
		View root = pane.getUI().getRootView(pane);
		width = Math.max(width, (int) Math.ceil(root.getMinimumSpan(View.X_AXIS)));
		pane.setSize(width, Short.MAX_VALUE);
		return new Dimension(width, pane.getPreferredSize().height);
	}
}
