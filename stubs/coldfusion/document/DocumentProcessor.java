/*
 * Stand-in for the host server's DocumentProcessor, which hands a document to the HTML renderer
 * and the renderer's output to an exporter. The real renderer is a browser engine and is not
 * rebuilt: here HTML is laid out and painted by Swing's HTML kit (see ice.storm.Pilot).
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.core.URLConnectionSettings;

import ice.pilots.notsupported.ThePilot;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

public class DocumentProcessor {
	private final URLConnectionSettings settings;
	private DocumentProperties documentProperties;
	private Exporter exporter;
	private long requestTimeOut;

	public DocumentProcessor(URLConnectionSettings settings) {
		this.settings = settings;
	}

	public void setDocumentProperties(DocumentProperties documentProperties) {
		this.documentProperties = documentProperties;
	}

	public void setExporter(Exporter exporter) {
		this.exporter = exporter;
	}

	/** In milliseconds. */
	public void setRequestTimeOut(long requestTimeOut) {
		this.requestTimeOut = requestTimeOut;
	}

	/** Renders HTML given as text; relative links resolve against base. */
	public void processContent(String html, URL base, String charset, HeaderFooterContentProvider header)
			throws Exception {
		export(load(html, base, "text/html"));
	}

	public void processContent(File file, String charset, String mime, HeaderFooterContentProvider header,
			HeaderFooterContentProvider footer) throws Exception {
		processContent(file.toURI().toURL(), charset, mime, header, footer);
	}

	/**
	 * Fetches the document with the settings' credentials and user agent. Its type is the one the
	 * server names, else mime.
	 */
	public void processContent(URL url, String charset, String mime, HeaderFooterContentProvider header,
			HeaderFooterContentProvider footer) throws Exception {
		URLConnection connection = url.openConnection();
		if (requestTimeOut > 0) {
			connection.setConnectTimeout((int) requestTimeOut);
			connection.setReadTimeout((int) requestTimeOut);
		}
		if (settings != null && settings.getUserAgent() != null) {
			connection.setRequestProperty("User-Agent", settings.getUserAgent());
		}
		if (settings != null && settings.getAuthUserName() != null) {
			String password = settings.getAuthPassword() == null ? "" : settings.getAuthPassword();
			String credentials = settings.getAuthUserName() + ":" + password;
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		String type = mime;
		if (connection instanceof HttpURLConnection) {
			if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new AuthenticationFailedException(url);
			}
			if (connection.getContentType() != null) {
				type = connection.getContentType();
			}
		}
		String text;
		try (InputStream in = connection.getInputStream()) {
			text = new String(in.readAllBytes(), charset);
		}
		export(load(text, url, type));
	}

	private void export(Pilot pilot) throws Exception {
		exporter.export(new Viewport[] { new Viewport(pilot) }, documentProperties);
	}

	private static Pilot load(String text, URL base, String type) throws Exception {
		String mime = type == null ? "" : type.toLowerCase();
		if (!mime.startsWith("text/")) {
			return new ThePilot();
		}
		JEditorPane pane = new JEditorPane();
		EditorKit kit = mime.startsWith("text/html") ? new SynchronousHTMLEditorKit() : pane.getEditorKitForContentType("text/plain");
		pane.setEditorKit(kit);
		pane.setOpaque(false);
		Document document = kit.createDefaultDocument();
		if (document instanceof HTMLDocument) {
			((HTMLDocument) document).setBase(base);
		}
		document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		kit.read(new StringReader(text), document, 0);
		pane.setDocument(document);
		return new Pilot(pane);
	}

	/** Loads images while the page is laid out, so that they are there when it is painted. */
	private static class SynchronousHTMLEditorKit extends HTMLEditorKit {
		@Override
		public ViewFactory getViewFactory() {
			return new HTMLFactory() {
				@Override
				public View create(Element element) {
					View view = super.create(element);
					if (view instanceof ImageView) {
						((ImageView) view).setLoadsSynchronously(true);
					}
					return view;
				}
			};
		}
	}

	/** A fetch that the server refused for want of credentials. */
	public static class AuthenticationFailedException extends Exception {
		private final URL url;

		public AuthenticationFailedException(URL url) {
			super("Authentication failed for " + url);
			this.url = url;
		}

		public URL getURL() {
			return url;
		}
	}
}
