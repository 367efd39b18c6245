/*
 * Tests StyledTextDocument, which parses HTML into styled text and writes it back out as
 * formatting bytes. The constructor turns tags and attributes into character and paragraph
 * attributes, and replaces each image, object and script with one placeholder character.
 * getFormatting serializes those attributes, and applyFormatting or the static ApplyFormatting
 * rebuilds them on a document holding the same text, optionally at an offset. Other tests cover
 * the control-word dump, script compilation, zoom recomputing sizes, position mapping and
 * highlight decoration.
 */
package com.dorlera.exam.driver.ui.swing.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorlera.exam.driver.ui.swing.text.image.ImageResolver;

import vue.exam.core.script.GroovyInterpreter;
import vue.exam.driver.ui.swing.text.AbstractStyledTextDocument;
import vue.exam.driver.ui.swing.text.AbstractStyledTextDocument.FontDescriptor;
import vue.exam.driver.ui.swing.text.FormattingControlWord;
import vue.exam.driver.ui.swing.text.zoom.ZoomFactor;

public class StyledTextDocumentTest {

	/**
	 * A shared 12-point Serif default that sameText sets on each fresh document; the zoom test
	 * sizes unstyled text from it.
	 */
	private static final FontDescriptor FONT = new FontDescriptor("Serif", Font.PLAIN, 12);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String png(int width, int height) throws IOException {
		final File file = folder.newFile();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	private static String text(Document document) throws BadLocationException {
		return document.getText(0, document.getLength());
	}

	/** A document holding the same text as source, without its attributes. */
	private static StyledTextDocument sameText(Document source) throws Exception {
		final StyledTextDocument fresh = new StyledTextDocument("");
		// Only the text is copied, with no attributes, so any styling seen later comes from
		// applied formatting bytes.
		fresh.insertString(0, text(source), null);
		fresh.setDefaultFont(FONT);
		return fresh;
	}

	private static AttributeSet at(Document document, int offset) {
		return ((StyledTextDocument) document).getCharacterElement(offset).getAttributes();
	}

	/** The done-when flow: HTML in, formatting bytes out, the bytes applied to the same text. */
	@Test
	public void formattingRebuildsScriptsImagesAndObjectsInAFreshDocument() throws Exception {
		System.setProperty("candidate", "Ada");
		final StyledTextDocument source = new StyledTextDocument("Hello <b>${candidate}</b> <dyn>return 6*7</dyn> <img src=\""
				+ png(4, 2) + "\" align=\"middle\"> <object component_index=\"3\" page=\"p1\" align=\"top\"></object>.");
		final StyledTextDocument fresh = sameText(source);
		// The whole source's formatting is replayed from offset 0, with black as the foreground
		// for unstyled text.
		fresh.applyFormatting(source.getFormatting(0, source.getLength()), Color.BLACK, null, null, false, true);

		// The offsets follow from this text: "Hello " 0–5, "Ada" 6–8, space 9, "42" 10–11, space
		// 12, image 13, space 14, object λ 15, "." 16.
		assertEquals("Hello Ada 42   \u03BB.", text(fresh));
		assertFalse(StyleConstants.isBold(at(fresh, 0)));
		assertTrue(StyleConstants.isBold(at(fresh, 6)));
		final AttributeSet image = at(fresh, 13);
		assertEquals(4, StyleConstants.getIcon(image).getIconWidth());
		// After a round trip through bytes, alignment comes back as the control word's short
		// value. A parsed document instead holds the FormattingControlWord constant itself, as
		// checked at offset 11 in the next test.
		assertEquals((short) FormattingControlWord.ALIGN_MIDDLE.asInt(), image.getAttribute("align"));
		final AttributeSet object = at(fresh, 15);
		assertSame(StyledTextConstants.DEFAULT_COMPONENT, StyleConstants.getComponent(object));
		assertEquals((short) 3, object.getAttribute(AbstractStyledTextDocument.COMPONENT_INDEX));
		assertEquals("p1", object.getAttribute(AbstractStyledTextDocument.COMPONENT_PAGE));
		assertEquals((short) FormattingControlWord.ALIGN_TOP.asInt(), object.getAttribute("align"));
	}

	@Test
	public void htmlTagsAndAttributesBecomeCharacterAndParagraphStyles() throws Exception {
		// "Center" is written with a capital letter yet is expected to give ALIGN_CENTER.
		final StyledTextDocument document = new StyledTextDocument("<p align=\"Center\" style=\"margin-left: 12pt; "
				+ "margin-right: 6pt; text-indent: 3pt; margin-top: 3pt; margin-bottom: 0\">a<i>b</i><em>c</em><u>d</u>"
				+ "<s>e</s><strike>f</strike><sub>g</sub><sup>h</sup><strong>i</strong><font face=\"Arial\" size=\"14\" "
				+ "color=\"red\" bgcolor=\"yellow\">j</font></p><p align=\"middle\" tab_stops=\"tabs: 36, 72\">k</p>",
				new GroovyInterpreter());

		// The two paragraphs are joined by a newline in the document text.
		assertEquals("abcdefghij\nk", text(document));
		// <i> and <em> both give italic, and <s> and <strike> both give strikethrough.
		assertTrue(StyleConstants.isItalic(at(document, 1)) && StyleConstants.isItalic(at(document, 2)));
		assertTrue(StyleConstants.isUnderline(at(document, 3)));
		assertTrue(StyleConstants.isStrikeThrough(at(document, 4)) && StyleConstants.isStrikeThrough(at(document, 5)));
		assertTrue(StyleConstants.isSubscript(at(document, 6)) && StyleConstants.isSuperscript(at(document, 7)));
		assertTrue(StyleConstants.isBold(at(document, 8)) && !StyleConstants.isBold(at(document, 0)));
		final AttributeSet font = at(document, 9);
		assertEquals("Arial", StyleConstants.getFontFamily(font));
		assertEquals(14, StyleConstants.getFontSize(font));
		assertEquals(Color.RED, StyleConstants.getForeground(font));
		assertEquals(Color.YELLOW, StyleConstants.getBackground(font));
		// Points become screen pixels (96/72); a margin of exactly "0" is skipped.
		final AttributeSet first = document.getParagraphElement(0).getAttributes();
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(first));
		// 12pt × 96/72 = 16 pixels, 6pt gives 8, and 3pt for both indent and space above gives 4.
		assertEquals(16f, StyleConstants.getLeftIndent(first), 0.001f);
		assertEquals(8f, StyleConstants.getRightIndent(first), 0.001f);
		assertEquals(4f, StyleConstants.getFirstLineIndent(first), 0.001f);
		assertEquals(4f, StyleConstants.getSpaceAbove(first), 0.001f);
		assertFalse(first.isDefined(StyleConstants.SpaceBelow));
		// A vertical align value is a character attribute, even on a paragraph.
		final AttributeSet second = document.getParagraphElement(11).getAttributes();
		// "middle" is a vertical alignment, so the paragraph gets no horizontal Alignment
		// attribute.
		assertFalse(second.isDefined(StyleConstants.Alignment));
		assertSame(FormattingControlWord.ALIGN_MIDDLE, at(document, 11).getAttribute("align"));
		// "tabs: 36, 72" gives two stops at 36 and 72; the attribute value here starts with
		// "tabs:", and with "t:" in a later test.
		final TabSet tabs = StyleConstants.getTabSet(second);
		assertEquals(2, tabs.getTabCount());
		assertEquals(72f, tabs.getTab(1).getPosition(), 0f);
	}

	@Test
	public void imagesObjectsAndScriptsKeepTheirSpansAndSources() throws Exception {
		final StyledTextDocument document = new StyledTextDocument("x<img src=\"a.png\" width=\"8\" height=\"6\">"
				+ "<object component_index=\"7\" page=\"p\"></object>${candidate}<dyn>return 1</dyn>");

		// x, image, object, ${candidate} and the dyn script take one character each, giving length
		// 5.
		assertEquals(5, document.getLength());
		final AttributeSet image = at(document, 1);
		assertEquals("a.png", image.getAttribute("image_src"));
		// The image's start offset is stored as the float 1, and the object's end as 3, since the
		// object occupies [2, 3).
		assertEquals(1f, image.getAttribute("image_start"));
		// Width and height are stored as Integer pixel counts.
		assertEquals(8, image.getAttribute(AbstractStyledTextDocument.WIDTH_ATTR_NAME));
		assertEquals(6, image.getAttribute(AbstractStyledTextDocument.HEIGHT_ATTR_NAME));
		final AttributeSet object = at(document, 2);
		assertEquals((short) 7, object.getAttribute(AbstractStyledTextDocument.COMPONENT_INDEX));
		assertEquals(3f, object.getAttribute("object_end"));
		// A ${name} placeholder is stored as the script source "return system.name", the same form
		// as a dyn body.
		assertEquals("return system.candidate", at(document, 3).getAttribute(AbstractStyledTextDocument.SCRIPT_SOURCE_ATTR_NAME));
		assertEquals("return 1", at(document, 4).getAttribute(AbstractStyledTextDocument.SCRIPT_SOURCE_ATTR_NAME));
	}

	@Test
	public void malformedAttributeValuesAreRejected() throws Exception {
		// A percentage width, an unknown color name and a tab stop list without a label each make
		// construction throw IllegalArgumentException.
		for (String html : new String[] {"<img src=\"a.png\" width=\"50%\">", "<font color=\"nocolor\">a</font>",
				"<p tab_stops=\"36\">a</p>"}) {
			try {
				new StyledTextDocument(html);
				fail(html);
			}
			catch (IllegalArgumentException expected) {
				// NumberFormatException is an IllegalArgumentException too
			}
		}
	}

	@Test
	public void formattingDumpsOneControlWordALine() throws Exception {
		final StyledTextDocument document = new StyledTextDocument("<b>a</b><font size=\"14\" bgcolor=\"yellow\">b</font>"
				+ "<img src=\"a.png\" align=\"bottom\">");
		// The dump writes one control word per line, with any value after ": ".
		final String[] lines = FormattingControlWord.dump(document.getFormatting(0, document.getLength())).toString()
				.split(System.getProperty("line.separator"));

		assertEquals("CHARACTER_FORMATTING: 3", lines[0]);
		assertEquals("CF_BOLD", lines[2]);
		assertEquals("CF_SIZE: 14", lines[5]);
		// The highlight is written as the color's packed RGB int.
		assertEquals("CF_HIGHLIGHT: " + Color.YELLOW.getRGB(), lines[6]);
		assertEquals("END", lines[7]);
		final String dump = String.join("\n", lines);
		// The image block is expected to end with its alignment, then its source, then END.
		assertTrue(dump.contains("\nIMAGE_ALIGNMENT: " + FormattingControlWord.ALIGN_BOTTOM.asInt() + "\nIMAGE_SOURCE: a.png\nEND\n"));
		assertFalse(dump.contains("not found"));
	}

	@Test(expected = CompilationFailedException.class)
	public void formattingRejectsAScriptThatDoesNotCompile() throws Exception {
		// The test passes whether construction or getFormatting throws CompilationFailedException
		// for the unfinished "return (".
		final StyledTextDocument document = new StyledTextDocument("a<dyn>return (</dyn>");
		document.getFormatting(0, document.getLength());
	}

	@Test
	public void formattingRebuildsCharacterParagraphAndTabStylesAtAnOffset() throws Exception {
		final StyledTextDocument source = new StyledTextDocument("<p align=\"right\" tab_stops=\"t: 36\" "
				+ "style=\"margin-left: 12pt\">a<font size=\"14\" color=\"blue\"><i>b</i><sub>c</sub></font></p><p>d</p>");
		final StyledTextDocument target = sameText(source);
		// Prepending "xy" shifts the copied text by 2, so the formatting is applied at offset 2 to
		// line up with it.
		target.insertString(0, "xy", null);
		target.applyFormatting(2, source.getFormatting(0, source.getLength()), Color.GREEN, null, null, false, true);

		// "a" has no color of its own, so it takes the green passed as the default foreground.
		assertEquals(Color.GREEN, StyleConstants.getForeground(at(target, 2)));
		final AttributeSet italic = at(target, 3);
		assertTrue(StyleConstants.isItalic(italic));
		// "b" keeps the blue and size 14 of its enclosing font tag, which override the default
		// color.
		assertEquals(Color.BLUE, StyleConstants.getForeground(italic));
		assertEquals(14, StyleConstants.getFontSize(italic));
		// sub and super are 3 smaller than the size before them
		assertEquals(11, StyleConstants.getFontSize(at(target, 4)));
		// Offset 2 lies in the first paragraph, which holds "a", "b" and "c".
		final AttributeSet paragraph = target.getParagraphElement(2).getAttributes();
		assertEquals(StyleConstants.ALIGN_RIGHT, StyleConstants.getAlignment(paragraph));
		assertEquals(16f, StyleConstants.getLeftIndent(paragraph), 0.001f);
		assertEquals(1, StyleConstants.getTabSet(paragraph).getTabCount());
		// tab positions are pixels, not shifted by the character offset
		assertEquals(36f, StyleConstants.getTabSet(paragraph).getTab(0).getPosition(), 0f);
		// With "xy" prepended, the text reads x0 y1 a2 b3 c4 newline5 d6, so offset 6 is the plain
		// second paragraph.
		assertFalse(target.getParagraphElement(6).getAttributes().isDefined(StyleConstants.Alignment));
	}

	@Test
	public void zoomResizesFontsAndImagesFromTheirUnadjustedValues() throws Exception {
		final StyledTextDocument source = new StyledTextDocument("<font size=\"14\">a</font><img src=\"" + png(4, 2)
				+ "\" align=\"top\" height=\"4\">b");
		final StyledTextDocument document = sameText(source);
		// With zoom 1, a 4×2 image given height 4 keeps its aspect and is expected to be 8 wide.
		ApplyFormatting.applyFormatting(source.getFormatting(0, source.getLength()), document, new ImageResolver(),
				FONT, new ZoomFactor(1f), document.getMedia(), null, Color.BLACK, null,
				null, false, true);
		assertEquals(8, StyleConstants.getIcon(at(document, 1)).getIconWidth());

		document.setZoomFactor(1.5);
		// Zoom 1.5 is applied from the root element; the font size 14 becomes 21 and the default
		// 12 becomes 18.
		document.applyZoomFactor(document.getDefaultRootElement());

		assertEquals(21, StyleConstants.getFontSize(at(document, 0)));
		assertEquals(18, StyleConstants.getFontSize(at(document, 2)));
		final Icon icon = StyleConstants.getIcon(at(document, 1));
		// The image becomes 12×6 from height 4 × 1.5 = 6, keeping its 2:1 aspect.
		assertEquals(12, icon.getIconWidth());
		assertEquals(6, icon.getIconHeight());
		assertEquals(6, at(document, 1).getAttribute(AbstractStyledTextDocument.HEIGHT_ATTR_NAME));
		// Only a height was given, so no width attribute is expected even after zooming.
		assertNull(at(document, 1).getAttribute(AbstractStyledTextDocument.WIDTH_ATTR_NAME));
	}

	@Test
	public void positionsLengthsAndHighlightDecoration() throws Exception {
		final String html = "<p>ab</p><p>cde</p>";
		final StyledTextDocument document = new StyledTextDocument(html);

		// calculateRawLength works on the HTML string alone and is expected to agree with the
		// parsed document's length.
		assertEquals(document.getLength(), AbstractStyledTextDocument.calculateRawLength(html));
		assertEquals(4, document.getPosition(2, 1));
		assertEquals(7, document.getPosition(9, 0));
		try {
			// Position (0, 0) is expected to be refused with IllegalArgumentException.
			document.getPosition(0, 0);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		// After the call, the test expects offsets 4 and 6 to have a pink background and offset 2
		// to have none.
		document.applyHighlightBackgroundColorDecoration(3, 3, Color.PINK);
		assertEquals(Color.PINK, StyleConstants.getBackground(at(document, 4)));
		assertEquals(Color.PINK, StyleConstants.getBackground(document.getCharacterElement(6).getAttributes()));
		assertFalse(at(document, 2).isDefined(StyleConstants.Background));
	}
}
