/*
 * Stand-in for the HTML renderer's Pilot: the handler of one loaded document, here a Swing text
 * pane holding it, laid out and painted by Swing's HTML kit.
 */
package ice.storm;

import javax.swing.JEditorPane;

public class Pilot {
	private final JEditorPane pane;

	public Pilot(JEditorPane pane) {
		this.pane = pane;
	}

	public StormPrinter createPrinter() {
		return new StormPrinter(pane);
	}
}
