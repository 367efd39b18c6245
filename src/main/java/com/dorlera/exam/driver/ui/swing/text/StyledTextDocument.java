package com.dorlera.exam.driver.ui.swing.text;

import com.dorlera.core.ui.util.UserInterfaceUtilities;
import com.dorlera.exam.driver.ui.swing.text.image.ImageResolver;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import vue.exam.core.script.GroovyInterpreter;
import vue.exam.core.script.IGroovyInterpreter;
import vue.exam.driver.ui.swing.text.AbstractStyledTextDocument;

/**
 * Styled text document read from HTML, whose scripts run on a Groovy interpreter and whose images
 * are loaded by an ImageResolver.
 */
public class StyledTextDocument extends AbstractStyledTextDocument {

	protected static final Category LOG = Logger.getLogger(StyledTextDocument.class);

	public StyledTextDocument(String html) throws BadLocationException, IOException {
		this(html, new GroovyInterpreter());
	}

	public StyledTextDocument(String html, IGroovyInterpreter interpreter) throws BadLocationException, IOException {
		super(html, interpreter);
	}

	@Override
	protected void applyScript(int offset, String text, boolean replace) throws BadLocationException, IOException {
		new DeferredInsert.DeferredScriptInsert(offset, text, replace).perform(this);
	}

	@Override
	protected void readImageDescriptors(int offset, DataInputStream stream) throws BadLocationException, IOException {
		final SortedSet<DeferredInsert> inserts = new TreeSet<DeferredInsert>();
		ApplyFormatting.readImageDescriptors(this, zoomFactor, media, new ImageResolver(), offset, stream, inserts);
		ApplyFormatting.performDeferredInserts(this, inserts);
	}

	/**
	 * Sizes every leaf under element that carries unadjusted values again for the current zoom
	 * factor and media: font sizes, image widths and heights, and icons, which are scaled from the
	 * unadjusted image as ApplyFormatting scales them.
	 */
	@Override
	public void applyZoomFactor(final Element element) {
		final List<Element> leaves = new ArrayList<Element>();
		final ElementIterator iterator = new ElementIterator(element);
		for (Element next = iterator.first(); next != null; next = iterator.next())
			if (next.isLeaf())
				leaves.add(next);
		for (final Element leaf : leaves) {
			final AttributeSet attributes = leaf.getAttributes();
			final MutableAttributeSet zoomed = new SimpleAttributeSet();
			final Integer fontSize = (Integer) attributes.getAttribute(UNADJUSTED_FONT_SIZE);
			if (fontSize != null)
				StyleConstants.setFontSize(zoomed, UserInterfaceUtilities.getDPIAdjustedFontSize(
						zoomFactor.apply(fontSize.intValue()), media.getDPI()));
			final Integer width = (Integer) attributes.getAttribute(UNADJUSTED_WIDTH);
			if (width != null)
				zoomed.addAttribute(WIDTH_ATTR_NAME, zoomFactor.apply(width.intValue()));
			final Integer height = (Integer) attributes.getAttribute(UNADJUSTED_HEIGHT);
			if (height != null)
				zoomed.addAttribute(HEIGHT_ATTR_NAME, zoomFactor.apply(height.intValue()));
			final ImageIcon image = (ImageIcon) attributes.getAttribute(UNADJUSTED_IMAGE);
			if (image != null) {
				final ImageIcon sized = fit(image, width == null ? 0 : width.intValue(), height == null ? 0 : height.intValue());
				StyleConstants.setIcon(zoomed, UserInterfaceUtilities.scaleImageIcon(sized, zoomFactor.getFactor()));
				zoomed.addAttribute(ZOOM_FACTOR, zoomFactor.getFactor());
			}
			if (zoomed.getAttributeCount() > 0)
				setCharacterAttributes(leaf.getStartOffset(), leaf.getEndOffset() - leaf.getStartOffset(), zoomed, false);
		}
	}

	/**
	 * Scales image to fit the given width and height; a size not above 0 follows the other one by
	 * the image's aspect ratio, and the image is kept when neither is above 0 or both match it.
	 */
	private static ImageIcon fit(ImageIcon image, int width, int height) {
		final int iconWidth = image.getIconWidth();
		final int iconHeight = image.getIconHeight();
		if (!(width > 0 || height > 0) || (width == iconWidth && height == iconHeight))
			return image;
		final Dimension target = new Dimension(width > 0 ? width : iconWidth * height / iconHeight,
				height > 0 ? height : iconHeight * width / iconWidth);
		return UserInterfaceUtilities.scaleImageIcon(image,
				UserInterfaceUtilities.getScaleFactor(new Dimension(iconWidth, iconHeight), target));
	}
}
