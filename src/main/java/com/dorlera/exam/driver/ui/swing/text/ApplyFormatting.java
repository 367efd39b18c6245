/*
 * Reads a binary stream of short control words and applies it to text already in a Swing
 * DefaultStyledDocument. Each top-level section (character styles, paragraph styles, runs,
 * paragraph ranges, images, math, embedded objects, scripts) is read from one shared
 * DataInputStream by its own method. The character and paragraph sections register styles named
 * "c.N" and "p.N" in the document, and later run and paragraph-range sections look those styles up
 * by name. Math and object placeholders are written into the text at once. Images and script
 * results are collected as deferred inserts and applied only after the overriding colors and the
 * special-character fonts are set. Instances hold the font, media and zoom settings and pass them
 * to the static entry point.
 */
package com.dorlera.exam.driver.ui.swing.text;

import com.dorlera.core.ui.util.Media;
import com.dorlera.core.ui.util.UserInterfaceUtilities;
import com.dorlera.exam.core.script.GroovyCompiler;
import com.dorlera.exam.driver.ui.swing.text.image.ImageResolver;
import com.dorlera.util.Validator;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import org.codehaus.groovy.control.CompilationFailedException;

import vue.exam.driver.ui.swing.text.AbstractStyledTextDocument.FontDescriptor;
import vue.exam.driver.ui.swing.text.FormattingControlWord;
import vue.exam.driver.ui.swing.text.html.StyledTextHTMLDocument;
import vue.exam.driver.ui.swing.text.zoom.ZoomFactor;

public class ApplyFormatting {
	/**
	 * Characters whose every occurrence gets a monospaced font in formatSpecialCharacters,
	 * processed in list order.
	 */
	private static final List<Character> SPECIAL_CHARACTERS;
	/**
	 * Maps a listed character to the single character it is swapped for on XP; the map has one
	 * entry, so only that character is ever replaced.
	 */
	private static final Map<Character, Character> SPECIAL_CHARACTER_REPLACEMENT;
	private final GroovyCompiler groovyCompiler;
	private final ImageResolver imageResolver;
	/**
	 * Null until set. With no default font, "DefaultStyle" gets no font attributes, and subscript
	 * or superscript sizing works only after an explicit CF_SIZE in the same style.
	 */
	private FontDescriptor defaultFont;
	/**
	 * Defaults are the target-screen DPI and a zoom factor of 1 until the setters change them.
	 */
	private Media media = Media.TARGET_SCREEN;
	private ZoomFactor zoomFactor = new ZoomFactor(1F);

	static {
		SPECIAL_CHARACTERS = new ArrayList<Character>();
		SPECIAL_CHARACTERS.add((char) 0x96);
		SPECIAL_CHARACTERS.add((char) 8209);
		SPECIAL_CHARACTERS.add((char) 8210);
		SPECIAL_CHARACTERS.add((char) 8211);
		SPECIAL_CHARACTERS.add((char) 8226);
		SPECIAL_CHARACTERS.add((char) 8594);
		SPECIAL_CHARACTERS.add((char) 8804);
		SPECIAL_CHARACTERS.add((char) 8805);
		SPECIAL_CHARACTER_REPLACEMENT = new HashMap<Character, Character>();
		SPECIAL_CHARACTER_REPLACEMENT.put((char) 0x96, (char) 8722);
	}

	public ApplyFormatting(GroovyCompiler groovyCompiler, ImageResolver imageResolver) {
		this.groovyCompiler = groovyCompiler;
		this.imageResolver = imageResolver;
	}

	public FontDescriptor getDefaultFont() {
		return defaultFont;
	}

	public void setDefaultFont(FontDescriptor defaultFont) {
		this.defaultFont = defaultFont;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public ZoomFactor getZoomFactor() {
		return zoomFactor;
	}

	public void setZoomFactor(ZoomFactor zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	/**
	 * Adds one background color over the whole document with replace=false, so other character
	 * attributes stay; a null color leaves the document as it is.
	 */
	private static void applyBackgroundColor(DefaultStyledDocument doc, Color color) {
		if (color != null) {
			MutableAttributeSet attributeSet = new SimpleAttributeSet();
			StyleConstants.setBackground(attributeSet, color);
			doc.setCharacterAttributes(0, doc.getLength(), attributeSet, false);
		}
	}

	/**
	 * Same as applyBackgroundColor, but for the foreground color.
	 */
	private static void applyForeColor(DefaultStyledDocument doc, Color foreColor) {
		if (foreColor != null) {
			MutableAttributeSet attributeSet = new SimpleAttributeSet();
			StyleConstants.setForeground(attributeSet, foreColor);
			doc.setCharacterAttributes(0, doc.getLength(), attributeSet, false);
		}
	}

	/**
	 * Passes this instance's current resolver, default font, zoom, media and compiler, so setters
	 * take effect only for calls made after them.
	 */
	public void applyFormatting(byte[] formatting, DefaultStyledDocument doc, Color defaultForeColor, Color overridingForegroundColor, Color overridingBackgroundColor, boolean replace, boolean leftToRight) {
		applyFormatting(formatting, doc, imageResolver, defaultFont, zoomFactor, media, groovyCompiler,
				defaultForeColor, overridingForegroundColor, overridingBackgroundColor, replace, leftToRight);
	}

	/**
	 * Reads sections until the array is used up; each section starts with a short control word.
	 * The replace flag is negated for runs and paragraph ranges but passed as given to scripts, so
	 * replace=false makes run and paragraph styles replace existing attributes. A null array
	 * returns without touching the document, and the overriding colors are then not applied
	 * either.
	 */
	public static void applyFormatting(byte[] formatting, DefaultStyledDocument doc, ImageResolver imageResolver, FontDescriptor defaultFont, ZoomFactor zoomFactor, Media media, GroovyCompiler groovyCompiler, Color defaultForeColor, Color overridingForegroundColor, Color overridingBackgroundColor, boolean replace, boolean leftToRight) {
		DataInputStream stream = null;

		if (formatting != null) {
			SortedSet<DeferredInsert> deferredInserts = new TreeSet<DeferredInsert>();
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(formatting);
				stream = new DataInputStream(bais);
				// offset is never changed here, so every section uses stream positions as absolute
				// document offsets.
				int offset = 0;

				// On a ByteArrayInputStream, available() is the unread byte count, so the loop
				// ends exactly at the end of the array; a section cut short fails with
				// EOFException from a read instead.
				while (stream.available() > 0) {
					short controlWord = stream.readShort();

					switch (FormattingControlWord.fromShort(controlWord)) {
						case CHARACTER_FORMATTING: {
							// Must come before RUN_DESCRIPTORS in the stream, since runs look up
							// the "c.N" styles created here; PARAGRAPH_FORMATTING must likewise
							// come before PARAGRAPH_DESCRIPTORS.
							readCharacterFormatting(doc, defaultFont, zoomFactor, defaultForeColor, media, stream);
							break;
						}
						case RUN_DESCRIPTORS: {
							readRunDescriptors(doc, offset, stream, !replace);
							break;
						}
						case PARAGRAPH_FORMATTING: {
							readParagraphFormatting(doc, media, offset, stream, leftToRight);
							break;
						}
						case PARAGRAPH_DESCRIPTORS: {
							readParagraphDescriptors(doc, offset, stream, !replace);
							break;
						}
						case IMAGE_DESCRIPTORS: {
							readImageDescriptors(doc, zoomFactor, media, imageResolver, offset, stream, deferredInserts);
							break;
						}
						case MATH_DESCRIPTORS:
							readMathDescriptors(doc, offset, stream);
							break;
						case OBJECT_DESCRIPTORS:
							readObjectDescriptors(doc, offset, stream);
							break;
						case SCRIPT_DESCRIPTORS:
							readScriptDescriptors(doc, groovyCompiler, offset, stream, replace, deferredInserts);
							break;
						default: {
							// unknown sections are skipped
						}
					}
				}

				// Overriding colors run after every section so they win over per-run colors. The
				// special-character pass then sees the placeholders already written, and deferred
				// inserts come last so the stream's offsets still point at the original text.
				applyForeColor(doc, overridingForegroundColor);
				applyBackgroundColor(doc, overridingBackgroundColor);
				formatSpecialCharacters(doc);
				performDeferredInserts(doc, deferredInserts);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				// A close failure is only logged, so it never replaces an exception already being
				// thrown.
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException ex) {
					StyledTextDocument.LOG.error("Failed to close DataInputStream", ex);
				}
			}
		}
	}

	/**
	 * Applies image and script inserts in the order the sorted set defines through
	 * DeferredInsert's ordering; the first failure stops the rest.
	 */
	static void performDeferredInserts(DefaultStyledDocument doc, SortedSet<DeferredInsert> deferredInserts) throws BadLocationException, IOException {
		for (DeferredInsert di : deferredInserts) {
			di.perform(doc);
		}
	}

	/**
	 * Returns the script's value as text. A null value becomes "ERROR" and is logged, while any
	 * exception is logged with the source on one line (newlines shown as a marker) and rethrown as
	 * IllegalStateException.
	 */
	private static String evaluateScript(GroovyCompiler groovyCompiler, String source) {
		try {
			Object interpreted = groovyCompiler.evaluate(source);

			if (interpreted == null) {
				StyledTextDocument.LOG.error("Scripting exception, the script evaluation returned null");
				StyledTextDocument.LOG.error(source.replaceAll("\n", " <new line> "));
			}

			return interpreted == null ? "ERROR" : interpreted.toString();
		} catch (CompilationFailedException ex) {
			StyledTextDocument.LOG.error("Scripting exception, the script evaluation returned error");
			StyledTextDocument.LOG.error(source.replaceAll("\n", " <new line> "));
			throw new IllegalStateException(ex);
		} catch (Exception ex) {
			StyledTextDocument.LOG.error("Scripting exception, the script evaluation returned error");
			StyledTextDocument.LOG.error(source.replaceAll("\n", " <new line> "));
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * For each listed character, re-reads the whole text and gives each occurrence a monospaced
	 * font. It copies the character's current attributes first, so setting them with replace=true
	 * keeps its bold, size and color. XP is detected by "xp" in the lower-cased os.name.
	 */
	private static void formatSpecialCharacters(DefaultStyledDocument doc) throws BadLocationException {
		String osName = System.getProperty("os.name").toLowerCase();
		boolean isXP = osName.contains("xp");

		for (Character c : SPECIAL_CHARACTERS) {
			String text = doc.getText(0, doc.getLength());

			for (int position = text.indexOf(c); position >= 0; position = text.indexOf(c, position + 1)) {
				MutableAttributeSet attributeSet = new SimpleAttributeSet(doc.getCharacterElement(position).getAttributes().copyAttributes());
				StyleConstants.setFontFamily(attributeSet, "monospaced");
				doc.setCharacterAttributes(position, 1, attributeSet, true);

				// on XP some characters are swapped for a displayable equivalent
				if (isXP && SPECIAL_CHARACTER_REPLACEMENT.containsKey(c)) {
					String toReplace = SPECIAL_CHARACTER_REPLACEMENT.get(c) + "";
					// The swap puts one character in place of one, so positions in the text read
					// before the loop stay valid for the following indexOf calls.
					doc.replace(position, 1, toReplace, attributeSet);
				}
			}
		}
	}

	/**
	 * Creates the shared "DefaultStyle" on first use, then reads count character styles named
	 * "c.0" to "c.(count-1)", each ending with END. An existing "c.N" style is reused and only
	 * added to, so attributes from an earlier call stay unless they are overwritten.
	 */
	private static void readCharacterFormatting(DefaultStyledDocument doc, FontDescriptor defaultFont, ZoomFactor zoomFactor, Color defaultColor, Media media, DataInputStream stream) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Null:stream");
		}

		Style defaultStyle = doc.getStyle("DefaultStyle");

		if (defaultStyle == null) {
			defaultStyle = doc.addStyle("DefaultStyle", null);

			if (defaultFont != null) {
				if (defaultStyle.getAttribute(StyleConstants.FontFamily) == null) {
					// The font face is stored lower-cased.
					StyleConstants.setFontFamily(defaultStyle, defaultFont.getFace().toLowerCase());
				}

				if (defaultStyle.getAttribute(StyleConstants.FontSize) == null) {
					int trueUnadjustedFontSize = defaultFont.getSize();
					// The raw size is kept as "unadjusted_font_size" next to the visible size,
					// which is first zoomed and then DPI-adjusted.
					defaultStyle.addAttribute("unadjusted_font_size", trueUnadjustedFontSize);
					StyleConstants.setFontSize(defaultStyle, UserInterfaceUtilities.getDPIAdjustedFontSize(zoomFactor.apply(defaultFont.getSize()), media.getDPI()));
				}

				// Italic and bold are set only when true, so the attribute stays absent otherwise.
				if (defaultStyle.getAttribute(StyleConstants.Italic) == null && defaultFont.isItalic()) {
					StyleConstants.setItalic(defaultStyle, defaultFont.isItalic());
				}

				if (defaultStyle.getAttribute(StyleConstants.Bold) == null && defaultFont.isBold()) {
					StyleConstants.setBold(defaultStyle, defaultFont.isBold());
				}
			}
		}

		// A negative count, such as a stored value above 32767 read as a signed short, reads no
		// styles.
		int count = stream.readShort();

		for (int i = 0; i < count; i++) {
			Integer trueUnadjustedFontSize = null;
			String name = "c." + i;
			Style currentStyle = doc.getStyle(name);

			if (currentStyle == null) {
				currentStyle = doc.addStyle(name, defaultStyle);
			}

			// Each style starts with the caller's default color; a later CF_COLOR overrides it.
			StyleConstants.setForeground(currentStyle, defaultColor);
			short cword;

			while ((cword = stream.readShort()) != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case CHARACTER_FORMAT:
						break;
					case CF_BOLD:
						StyleConstants.setBold(currentStyle, true);
						break;
					case CF_COLOR:
						int intData = stream.readInt();
						// new Color(int) takes RGB from the low 24 bits and ignores the top byte,
						// so the color is always opaque.
						StyleConstants.setForeground(currentStyle, new Color(intData));
						break;
					case CF_FAMILY:
						break;
					case CF_FONT: {
						// The float before the font name is read only to move the stream past it.
						stream.readFloat();
						String stringData = stream.readUTF();
						StyleConstants.setFontFamily(currentStyle, stringData);
						break;
					}
					case CF_HIGHLIGHT: {
						intData = stream.readInt();
						StyleConstants.setBackground(currentStyle, new Color(intData));
						break;
					}
					case CF_ITALIC:
						StyleConstants.setItalic(currentStyle, true);
						break;
					case CF_SIZE: {
						intData = stream.readInt();
						trueUnadjustedFontSize = intData;
						currentStyle.addAttribute("unadjusted_font_size", trueUnadjustedFontSize);
						// Kept in trueUnadjustedFontSize so that a later CF_SUB or CF_SUPER in the
						// same style shrinks from this size.
						StyleConstants.setFontSize(currentStyle, UserInterfaceUtilities.getDPIAdjustedFontSize(zoomFactor.apply(intData), media.getDPI()));
						break;
					}
					case CF_STRIKE:
						StyleConstants.setStrikeThrough(currentStyle, true);
						break;
					case CF_SUB: {
						// Subscript shrinks the raw size by 3 before zoom and DPI. After CF_SIZE
						// 12, CF_SUB stores 9; with no earlier CF_SIZE the default font size is
						// used, and with neither only the subscript flag is set. A CF_SIZE that
						// comes after CF_SUB overwrites the reduced size.
						if (trueUnadjustedFontSize != null || defaultFont != null) {
							int subSize = (trueUnadjustedFontSize == null ? defaultFont.getSize() : trueUnadjustedFontSize) - 3;
							currentStyle.addAttribute("unadjusted_font_size", subSize);
							StyleConstants.setFontSize(currentStyle, UserInterfaceUtilities.getDPIAdjustedFontSize(zoomFactor.apply(subSize), media.getDPI()));
						}
						StyleConstants.setSubscript(currentStyle, true);
						break;
					}
					case CF_SUPER: {
						// Same size rule as CF_SUB, for superscript.
						if (trueUnadjustedFontSize != null || defaultFont != null) {
							int supSize = (trueUnadjustedFontSize == null ? defaultFont.getSize() : trueUnadjustedFontSize) - 3;
							currentStyle.addAttribute("unadjusted_font_size", supSize);
							StyleConstants.setFontSize(currentStyle, UserInterfaceUtilities.getDPIAdjustedFontSize(zoomFactor.apply(supSize), media.getDPI()));
						}
						StyleConstants.setSuperscript(currentStyle, true);
						break;
					}
					case CF_UNDERLINE:
						StyleConstants.setUnderline(currentStyle, true);
						break;
					case END:
						trueUnadjustedFontSize = null;
						break;
					default: {
						// Any other word aborts the whole formatting call.
						throw new IllegalArgumentException("Unrecognized control word");
					}
				}
			}
		}
	}

	/**
	 * Reads count image descriptors. Each descriptor's words run until END, and the image is
	 * resolved and queued only when END follows at least one word, so a descriptor holding only
	 * END adds nothing.
	 */
	static void readImageDescriptors(DefaultStyledDocument doc, ZoomFactor zoomFactor, Media media, ImageResolver imageResolver, int offset, DataInputStream stream, Collection<DeferredInsert> deferredInserts) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Null: stream");
		}

		int count = stream.readShort();

		for (int i = 0; i < count; i++) {
			short cword = stream.readShort();
			float start = 0F;
			float end = 0F;
			String source = "";
			// A missing WIDTH or HEIGHT stays 0, which means no size was requested for that side.
			int width = 0;
			int height = 0;
			MutableAttributeSet imageAttributes = new SimpleAttributeSet();

			while (cword != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case IMAGE_DESCRIPTOR:
						break;
					case IMAGE_START:
						start = stream.readFloat();
						break;
					case IMAGE_END:
						end = stream.readFloat();
						break;
					case IMAGE_ALIGNMENT: {
						short alignment = stream.readShort();
						imageAttributes.addAttribute("align", alignment);
						break;
					}
					case IMAGE_SOURCE: {
						stream.readFloat();
						source = stream.readUTF();
						break;
					}
					case WIDTH:
						width = stream.readInt();
						imageAttributes.addAttribute("unadjusted_width", width);
						// Both the raw and the zoomed size are stored.
						imageAttributes.addAttribute("width", zoomFactor.apply(width));
						break;
					case HEIGHT:
						height = stream.readInt();
						imageAttributes.addAttribute("unadjusted_height", height);
						imageAttributes.addAttribute("height", zoomFactor.apply(height));
						break;
					default: {
						throw new IllegalArgumentException("Unrecognized control word");
					}
				}

				// The next word is read before the END check, so the finishing block runs once,
				// right after the descriptor's last word.
				cword = stream.readShort();

				if (cword == FormattingControlWord.END.asShort()) {
					ImageIcon image = imageResolver.resolve(source);
					int iconWidth = image.getIconWidth();
					int iconHeight = image.getIconHeight();

					ImageIcon scaledImage = image;

					// Scaling happens only when a requested size differs from the icon and at
					// least one side is positive. With one side given, the other side keeps the
					// aspect ratio: a 200x100 icon with width 50 gets a target height of
					// 100*50/200 = 25, using integer division.
					if (width != image.getIconWidth() || height != image.getIconHeight()) {
						if (width > 0 || height > 0) {
							double scaleFactor = 0;

							if (width > 0 && height > 0) {
								Dimension actualSize = new Dimension(iconWidth, iconHeight);
								Dimension targetSize = new Dimension(width, height);
								scaleFactor = UserInterfaceUtilities.getScaleFactor(actualSize, targetSize);
							} else if (width > 0) {
								int targetHeight = iconHeight * width / iconWidth;
								Dimension targetSize = new Dimension(width, targetHeight);
								Dimension actualSize = new Dimension(iconWidth, iconHeight);
								scaleFactor = UserInterfaceUtilities.getScaleFactor(actualSize, targetSize);
							} else if (height > 0) {
								int targetWidth = iconWidth * height / iconHeight;
								Dimension targetSize = new Dimension(targetWidth, height);
								Dimension actualSize = new Dimension(iconWidth, iconHeight);
								scaleFactor = UserInterfaceUtilities.getScaleFactor(actualSize, targetSize);
							}

							scaledImage = UserInterfaceUtilities.scaleImageIcon(image, scaleFactor);
						}
					}

					imageAttributes.addAttribute("unadjusted_image", image);
					// The size-adjusted icon is scaled again by the zoom factor, and the unscaled
					// original and the factor are stored beside it.
					StyleConstants.setIcon(imageAttributes, UserInterfaceUtilities.scaleImageIcon(scaledImage, zoomFactor.getFactor()));
					imageAttributes.addAttribute("zoom_factor", zoomFactor.getFactor());

					// Fractional positions are truncated toward zero; the replaced length is end
					// minus start, truncated the same way.
					int insertion = (int) (start + offset);

					// screen readers get the image description as text
					boolean insertAlt = Boolean.valueOf(System.getProperty("javax.accessibility.screen_reader_present"));
					// Boolean.valueOf is false for an unset property, so the description is
					// inserted only when the property equals "true", ignoring case.
					String insertedText = insertAlt ? image.getDescription() : "";

					// Queued rather than inserted now, so the offsets of later sections still
					// refer to the text before this image.
					deferredInserts.add(new DeferredInsert.DeferredImageInsert(insertion, (int) (end - start), insertedText, imageAttributes));
				}
			}
		}
	}

	/**
	 * Each finished math descriptor at once replaces its range with one placeholder character that
	 * carries the component and MathML attributes. Because this happens while reading, a range of
	 * n characters moves later text back by n - 1 positions for the sections that follow.
	 */
	private static void readMathDescriptors(DefaultStyledDocument doc, int offset, DataInputStream stream) throws BadLocationException, IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Null: stream");
		}

		int count = stream.readShort();

		for (int i = 0; i < count; i++) {
			short cword = stream.readShort();
			float start = 0F;
			float end = 0F;
			MutableAttributeSet objectAttributes = new SimpleAttributeSet();

			while (cword != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case MATH_DESCRIPTOR:
						// Only tags the attribute set; this word carries no data.
						objectAttributes.addAttribute(StyledTextHTMLDocument.MATH_TAG, "MathML");
						break;
					case MATH_INDEX: {
						short index = stream.readShort();
						objectAttributes.addAttribute("index", index);
						break;
					}
					case MATH_EXPRESSION: {
						// The float before the expression is read only to move the stream past it.
						stream.readFloat();
						String expression = stream.readUTF();
						objectAttributes.addAttribute("math_expression", expression);
						break;
					}
					case MATH_START:
						start = stream.readFloat();
						break;
					case MATH_END:
						end = stream.readFloat();
						break;
					default: {
						throw new IllegalArgumentException(String.format("Unrecognized control word [%d]", cword));
					}
				}

				cword = stream.readShort();

				if (cword == FormattingControlWord.END.asShort()) {
					StyleConstants.setComponent(objectAttributes, StyledTextConstants.DEFAULT_COMPONENT);

					int insertion = (int) (start + offset);

					// a placeholder character carries the component attributes
					doc.replace(insertion, (int) (end - start), "\u03BB", objectAttributes);
				}
			}
		}
	}

	/**
	 * Same structure and immediate replacement as readMathDescriptors, but the attributes are a
	 * component index, a page id and an alignment, without the MathML tag.
	 */
	private static void readObjectDescriptors(DefaultStyledDocument doc, int offset, DataInputStream stream) throws BadLocationException, IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Null: stream");
		}

		int count = stream.readShort();

		for (int i = 0; i < count; i++) {
			short cword = stream.readShort();
			float start = 0F;
			float end = 0F;
			MutableAttributeSet objectAttributes = new SimpleAttributeSet();

			while (cword != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case OBJECT_DESCRIPTOR:
						break;
					case OBJECT_INDEX: {
						short index = stream.readShort();
						objectAttributes.addAttribute("component_index", index);
						break;
					}
					case OBJECT_PAGE: {
						// The float before the page id is read only to move the stream past it.
						stream.readFloat();
						String pageID = stream.readUTF();
						objectAttributes.addAttribute("page", pageID);
						break;
					}
					case OBJECT_START:
						start = stream.readFloat();
						break;
					case OBJECT_END:
						end = stream.readFloat();
						break;
					case OBJECT_ALIGNMENT: {
						short alignment = stream.readShort();
						objectAttributes.addAttribute("align", alignment);
						break;
					}
					default: {
						throw new IllegalArgumentException(String.format("Unrecognized control word [%d]", cword));
					}
				}

				cword = stream.readShort();

				if (cword == FormattingControlWord.END.asShort()) {
					StyleConstants.setComponent(objectAttributes, StyledTextConstants.DEFAULT_COMPONENT);

					int insertion = (int) (start + offset);

					doc.replace(insertion, (int) (end - start), "\u03BB", objectAttributes);
				}
			}
		}
	}

	/**
	 * Applies the paragraph style "p."+format to each range with the replace flag as received.
	 * format defaults to 0, so a descriptor without PARAGRAPH_FORMAT uses "p.0".
	 */
	private static void readParagraphDescriptors(DefaultStyledDocument doc, int offset, DataInputStream stream, boolean replace) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Null:stream");
		}

		int count = stream.readShort();

		for (int i = 0; i < count; i++) {
			float start = 0F;
			float end = 0F;
			short format = 0;
			short cword = stream.readShort();

			while (cword != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case PARAGRAPH_DESCRIPTOR:
						break;
					case PARAGRAPH_START:
						start = stream.readFloat();
						break;
					case PARAGRAPH_END:
						end = stream.readFloat();
						break;
					case PARAGRAPH_FORMAT:
						format = stream.readShort();
						break;
					default: {
						throw new IllegalArgumentException("Unrecognized control word");
					}
				}

				cword = stream.readShort();

				if (cword == FormattingControlWord.END.asShort()) {
					// getStyle returns null when paragraph formatting has not defined that index.
					doc.setParagraphAttributes((int) (start + offset), (int) (end - start), doc.getStyle("p." + format), replace);
				}
			}
		}
	}

	/**
	 * Builds count paragraph styles "p.0" onward, each a child of "DefaultStyle", which is null if
	 * no character formatting has run yet. addStyle creates a new style on every call, unlike
	 * character styles, which are reused. Indents and tab positions are scaled to the media DPI;
	 * space above, space below and line spacing are not.
	 */
	private static void readParagraphFormatting(DefaultStyledDocument doc, Media media, int offset, DataInputStream stream, boolean leftToRight) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Null:stream");
		}

		Style defaultStyle = doc.getStyle("DefaultStyle");
		int count = stream.readShort();

		for (int i = 0; i < count; i++) {
			Style style = doc.addStyle("p." + i, defaultStyle);
			List<TabStop> tabStops = new ArrayList<TabStop>();
			short cword = stream.readShort();

			while (cword != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case PARAGRAPH_FORMAT:
						break;
					case PF_ALIGN_CENTER:
						StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
						break;
					case PF_FIRST_INDENT:
						StyleConstants.setFirstLineIndent(style, scaleForDPI(media, stream.readFloat()));
						break;
					case PF_ALIGN_JUSTIFIED:
						StyleConstants.setAlignment(style, StyleConstants.ALIGN_JUSTIFIED);
						break;
					case PF_ALIGN_LEADING:
						// Leading means left in left-to-right text and right otherwise; trailing
						// is the reverse.
						StyleConstants.setAlignment(style, leftToRight ? StyleConstants.ALIGN_LEFT : StyleConstants.ALIGN_RIGHT);
						break;
					case PF_ALIGN_LEFT:
						StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
						break;
					case PF_LEFT_INDENT:
						StyleConstants.setLeftIndent(style, scaleForDPI(media, stream.readFloat()));
						break;
					case PF_ALIGN_RIGHT:
						StyleConstants.setAlignment(style, StyleConstants.ALIGN_RIGHT);
						break;
					case PF_ALIGN_TRAILING:
						StyleConstants.setAlignment(style, leftToRight ? StyleConstants.ALIGN_RIGHT : StyleConstants.ALIGN_LEFT);
						break;
					case PF_RIGHT_INDENT:
						StyleConstants.setRightIndent(style, scaleForDPI(media, stream.readFloat()));
						break;
					case PF_SPACE_AFTER:
						StyleConstants.setSpaceBelow(style, stream.readFloat());
						break;
					case PF_SPACE_BEFORE:
						StyleConstants.setSpaceAbove(style, stream.readFloat());
						break;
					case PF_LINE_SPACING:
						StyleConstants.setLineSpacing(style, stream.readFloat());
						break;
					case TAB_SET: {
						// Declared outside the per-tab loop, so a tab that omits a value inherits
						// the previous tab's value.
						float position = 0F;
						int alignment = 0;
						int leader = 0;
						short tabCount = stream.readShort();

						for (int j = 0; j < tabCount; j++) {
							// The inner loop reuses cword; on exit it holds END, and the outer
							// loop reads the next word after the break.
							cword = stream.readShort();

							while (cword != FormattingControlWord.END.asShort()) {
								switch (FormattingControlWord.fromShort(cword)) {
									case TAB:
										break;
									case TAB_POSITION:
										position = stream.readFloat();
										break;
									case TAB_ALIGNMENT:
										alignment = stream.readInt();
										break;
									case TAB_LEADER:
										leader = stream.readInt();
										break;
									default:
										throw new IllegalArgumentException(String.format("Unrecognized control word: %s (%d)", FormattingControlWord.fromShort(cword), cword));
								}

								cword = stream.readShort();

								if (cword == FormattingControlWord.END.asShort()) {
									// The position is offset, DPI-scaled and rounded to the
									// nearest int: at twice the default DPI, 36.3 becomes 72.6,
									// and 72.6 + 0.5 truncates to 73.
									float tabLocation = scaleForDPI(media, position + offset);
									tabStops.add(new TabStop((int) (tabLocation + 0.5), alignment, leader));
								}
							}
						}

						break;
					}
					default: {
						throw new IllegalArgumentException("Unrecognized control word");
					}
				}

				cword = stream.readShort();

				// Tabs from every TAB_SET in this style are collected and set as one TabSet only
				// when the style ends.
				if (cword == FormattingControlWord.END.asShort() && !tabStops.isEmpty()) {
					TabStop[] tabs = tabStops.toArray(new TabStop[tabStops.size()]);
					StyleConstants.setTabSet(style, new TabSet(tabs));
				}
			}
		}
	}

	/**
	 * Applies the character style "c."+font to each run range with the replace flag as received;
	 * font defaults to 0.
	 */
	private static void readRunDescriptors(DefaultStyledDocument doc, int offset, DataInputStream stream, boolean replace) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Null:stream");
		}

		int count = stream.readShort();

		for (int i = 0; i < count; i++) {
			float start = 0F;
			float end = 0F;
			short font = 0;
			short cword = stream.readShort();

			while (cword != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case RUN_DESCRIPTOR:
						break;
					case RUN_START:
						start = stream.readFloat();
						break;
					case RUN_END:
						end = stream.readFloat();
						break;
					case RUN_FONT:
						font = stream.readShort();
						break;
					default: {
						throw new IllegalArgumentException("Unrecognized control word");
					}
				}

				cword = stream.readShort();

				if (cword == FormattingControlWord.END.asShort()) {
					// Null when character formatting has not defined that index.
					Style style = doc.getStyle("c." + font);
					doc.setCharacterAttributes((int) (start + offset), (int) (end - start), style, replace);
				}
			}
		}
	}

	/**
	 * Unlike the other readers, a descriptor is finished only after its END, so a descriptor
	 * holding only END is still evaluated, with script at its initial value. SCRIPT_END and
	 * SCRIPT_TYPE are read only to move the stream past them.
	 */
	private static void readScriptDescriptors(DefaultStyledDocument doc, GroovyCompiler groovyCompiler, int offset, DataInputStream stream, boolean replace, SortedSet<DeferredInsert> deferredInserts) throws IOException {
		Validator.notNull("stream", stream);

		int numberOfScripts = stream.readShort();

		for (int i = 0; i < numberOfScripts; i++) {
			short cword = stream.readShort();
			int start = 0;
			String script = "";

			while (cword != FormattingControlWord.END.asShort()) {
				switch (FormattingControlWord.fromShort(cword)) {
					case SCRIPT_DESCRIPTOR:
						break;
					case SCRIPT_START: {
						// The offset is added at read time, so start is already an absolute
						// position.
						start = offset + (int) stream.readFloat();
						break;
					}
					case SCRIPT_END: {
						stream.readFloat();
						break;
					}
					case SCRIPT_SOURCE: {
						stream.readFloat();
						script = stream.readUTF();
						break;
					}
					case SCRIPT_TYPE: {
						stream.readFloat();
						stream.readUTF();
						break;
					}
					default: {
						throw new IllegalArgumentException("Unrecognized control word");
					}
				}

				cword = stream.readShort();
			}

			// A script failure throws out of this method, and the remaining scripts are dropped.
			String result = evaluateScript(groovyCompiler, script);

			// Tabs in the result become the character reference "&#09;" before insertion.
			String converted = result.replaceAll("\t", "&#09;");

			// replace is passed as given here, not negated as it is for runs and paragraphs.
			deferredInserts.add(new DeferredInsert.DeferredScriptInsert(start, converted, replace));
		}
	}

	/**
	 * Scales a length from the default screen DPI to the media DPI: at twice the default DPI, 10
	 * becomes 20, and an equal DPI returns the input unchanged. The 1F forces float division, so a
	 * ratio such as 3/2 is not truncated to 1.
	 */
	private static float scaleForDPI(Media media, float position) {
		if (media.getDPI() == Media.DEFAULT_SCREEN.getDPI()) {
			return position;
		} else {
			return position * (1F * media.getDPI() / Media.DEFAULT_SCREEN.getDPI());
		}
	}
}
