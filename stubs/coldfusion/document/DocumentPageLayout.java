/*
 * Stand-in for the host server's DocumentPageLayout: page size in points, and its margins.
 */
package coldfusion.document;

public class DocumentPageLayout {
	private int pagewidth;
	private int pageheight;
	private DocumentMargin margin = new DocumentMargin();

	public int getPagewidth() {
		return pagewidth;
	}

	public void setPagewidth(int pagewidth) {
		this.pagewidth = pagewidth;
	}

	public int getPageheight() {
		return pageheight;
	}

	public void setPageheight(int pageheight) {
		this.pageheight = pageheight;
	}

	public DocumentMargin getMargin() {
		return margin;
	}

	public void setMargin(DocumentMargin margin) {
		this.margin = margin;
	}
}
