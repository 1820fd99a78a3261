package coldfusion.presentation;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.draw.SLGraphics;
import org.apache.poi.sl.usermodel.PictureData.PictureType;

/**
 * Turns drawing into shapes of a group on a slide, through POI's SLGraphics. It adds what the HTML
 * rendering needs and SLGraphics lacks: a clip that is kept, text placed through the transform,
 * and images drawn as picture shapes.
 */
public class PPGraphics2D extends SLGraphics {
	private final HSLFGroupShape group;
	private final HSLFSlideShow ppt;
	/** The clip in device space; null when none is set. */
	private Shape clip;

	public PPGraphics2D(HSLFGroupShape group, HSLFSlide slide, HSLFSlideShow ppt) {
		super(group);
		this.group = group;
		this.ppt = ppt;
	}

	@Override
	public void setClip(Shape shape) {
		clip = shape == null ? null : getTransform().createTransformedShape(shape);
	}

	@Override
	public void clip(Shape shape) {
		if (clip == null) {
			setClip(shape);
		} else {
			Area area = new Area(clip);
			area.intersect(new Area(getTransform().createTransformedShape(shape)));
			clip = area;
		}
	}

	@Override
	public Shape getClip() {
		try {
			return clip == null ? null : getTransform().createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	@Override
	public Rectangle getClipBounds() {
		Shape userClip = getClip();
		return userClip == null ? null : userClip.getBounds();
	}

	/**
	 * SLGraphics places a string at the untransformed point; here the point and the font size
	 * follow the transform, as the other shapes do.
	 */
	@Override
	public void drawString(String text, float x, float y) {
		AffineTransform transform = getTransform();
		Point2D point = transform.transform(new Point2D.Float(x, y), null);
		Font font = getFont();
		float size = (float) (font.getSize2D() * Math.sqrt(Math.abs(transform.getDeterminant())));
		setFont(font.deriveFont((float) Math.max(1, Math.round(size))));
		super.drawString(text, (float) point.getX(), (float) point.getY());
		setFont(font);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), observer);
	}

	/**
	 * The image goes into the slideshow as PNG, and a picture shape shows it in the group at the
	 * transformed rectangle.
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		int imageWidth = img.getWidth(observer);
		int imageHeight = img.getHeight(observer);
		if (imageWidth <= 0 || imageHeight <= 0) {
			return false;
		}
		BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(img, 0, 0, observer);
		g.dispose();
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			HSLFPictureData data = ppt.addPicture(png.toByteArray(), PictureType.PNG);
			HSLFPictureShape picture = group.createPicture(data);
			picture.setAnchor(getTransform().createTransformedShape(new Rectangle(x, y, width, height)).getBounds2D());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}
}
