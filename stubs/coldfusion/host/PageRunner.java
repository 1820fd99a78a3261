/*
 * Plays the part of the host server's page engine, which is not part of this project: runs a page
 * of presentation tags. A page is an XML file whose elements presentation, presentationslide and
 * presenter stand for the three tags and whose attributes are theirs; a slide's body is its text
 * (CDATA for HTML). Each tag is driven as the server drives it.
 */
package coldfusion.host;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.tagext.presentation.PresentationSlideTag;
import coldfusion.tagext.presentation.PresentationTag;
import coldfusion.tagext.presentation.PresenterTag;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PageRunner {

	/**
	 * Runs the page with its folder as the web root and returns what it wrote to its output.
	 */
	public static String run(File page) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		PageContext pageContext = newPageContext(page, response);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page).getDocumentElement();
		runTag(root, null, pageContext);
		pageContext.getOut().flush();
		return response.getContentAsString();
	}

	/**
	 * The context of a page run outside HTTP, whose folder is the web root.
	 */
	public static PageContext newPageContext(File page, MockHttpServletResponse response) {
		page = page.getAbsoluteFile();
		MockServletContext servletContext = new MockServletContext("file:" + page.getParent(), new FileSystemResourceLoader());
		return new MockPageContext(servletContext, new DummyHttpServletRequest(servletContext, page.getPath()), response);
	}

	private static void runTag(Element element, Tag parent, PageContext pageContext) throws Exception {
		Tag tag = newTag(element.getTagName());
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			setAttribute(tag, attribute.getNodeName(), attribute.getNodeValue());
		}
		int start = tag.doStartTag();
		if (start != Tag.SKIP_BODY) {
			StringBuilder text = new StringBuilder();
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
					text.append(child.getNodeValue());
				}
			}
			if (start == BodyTag.EVAL_BODY_BUFFERED && text.toString().trim().length() > 0) {
				BodyTag bodyTag = (BodyTag) tag;
				bodyTag.setBodyContent(new MockBodyContent(text.toString(), pageContext.getOut()));
				bodyTag.doInitBody();
			}
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					runTag((Element) child, tag, pageContext);
				}
			}
			if (tag instanceof IterationTag) {
				((IterationTag) tag).doAfterBody();
			}
		}
		tag.doEndTag();
		tag.release();
	}

	private static Tag newTag(String name) {
		switch (name.toLowerCase()) {
		case "presentation":
			return new PresentationTag();
		case "presentationslide":
			return new PresentationSlideTag();
		case "presenter":
			return new PresenterTag();
		default:
			throw new IllegalArgumentException("Unknown tag " + name);
		}
	}

	/**
	 * Calls the tag's setter of that attribute, with the text as the setter's type.
	 */
	private static void setAttribute(Tag tag, String name, String value) throws Exception {
		for (Method method : tag.getClass().getMethods()) {
			if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterCount() == 1) {
				Class<?> type = method.getParameterTypes()[0];
				Object argument = value;
				if (type == int.class) {
					argument = Integer.parseInt(value.trim());
				} else if (type == double.class) {
					argument = Double.parseDouble(value.trim());
				} else if (type == boolean.class) {
					argument = value.trim().equalsIgnoreCase("yes") || value.trim().equalsIgnoreCase("true");
				}
				try {
					method.invoke(tag, argument);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
				return;
			}
		}
		throw new IllegalArgumentException("The tag " + tag.getClass().getSimpleName() + " has no attribute " + name);
	}
}
