/*
 * Stand-in for the host server's ChildTag: the base of a tag that only works inside an enclosing
 * tag of a given class, which it finds when it starts and hands to setAncestor.
 */
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public abstract class ChildTag extends BodyTagSupport {
	private final Class requiredAncestor;

	/** The page's request, set with the page context. */
	protected HttpServletRequest request;

	/** Content handed over by a mobile page; pages run here have none. */
	protected String mobileContent;

	protected ChildTag(Class requiredAncestor) {
		this.requiredAncestor = requiredAncestor;
	}

	@Override
	public void setPageContext(PageContext pageContext) {
		super.setPageContext(pageContext);
		request = (HttpServletRequest) pageContext.getRequest();
	}

	protected abstract void setAncestor(Tag ancestor);

	protected void onTagStart() {
		Tag ancestor = findAncestorWithClass(this, requiredAncestor);
		if (ancestor == null) {
			throw new ApplicationException("The tag " + getClass().getSimpleName()
					+ " must be nested inside a " + requiredAncestor.getSimpleName() + " tag.");
		}
		setAncestor(ancestor);
	}

	/** Nothing is held between start and end here. */
	protected void onTagEnd() {
	}
}
