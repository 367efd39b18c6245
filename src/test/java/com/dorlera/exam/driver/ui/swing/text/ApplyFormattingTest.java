/*
 * Checks ApplyFormatting, which replays a formatting byte stream onto a document holding only
 * plain text. The bytes come either from StyledTextDocument.getFormatting on parsed HTML, or are
 * written by hand with DataOutputStream as control-word shorts followed by their values. They are
 * applied to a DefaultStyledDocument or a StyledTextDocument. Assertions cover character and
 * paragraph styles, highlight color, images sized from files made in a temporary folder, embedded
 * objects, math descriptors, Groovy scripts whose results replace their placeholders, and failures
 * that abort the run.
 */
package com.dorlera.exam.driver.ui.swing.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorlera.core.ui.util.Media;
import com.dorlera.exam.driver.ui.swing.text.image.ImageResolver;

import vue.exam.core.script.GroovyInterpreter;
import vue.exam.driver.ui.swing.text.AbstractStyledTextDocument.FontDescriptor;
import vue.exam.driver.ui.swing.text.FormattingControlWord;
import vue.exam.driver.ui.swing.text.html.StyledTextHTMLDocument;
import vue.exam.driver.ui.swing.text.zoom.ZoomFactor;

public class ApplyFormattingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own ApplyFormatting
	 * with a Groovy interpreter for scripts and an image resolver for image sources.
	 */
	private final ApplyFormatting applyFormatting = new ApplyFormatting(new GroovyInterpreter(), new ImageResolver());

	{
		// The instance initializer sets the default font before any test runs; the no-default-font
		// test builds a second instance without one.
		applyFormatting.setDefaultFont(new FontDescriptor("Serif", Font.PLAIN, 12));
	}

	private String png(int width, int height) throws IOException {
		final File file = folder.newFile();
		// Writes a black PNG of the given size into the rule's folder, which is deleted after each
		// test; only its dimensions matter.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	/** The formatting of html, and a plain document holding its text. */
	private static DefaultStyledDocument plain(String html, byte[][] formatting) throws Exception {
		final StyledTextDocument source = new StyledTextDocument(html);
		// The formatting of the whole parsed text is returned through the one-slot array, and only
		// the bare text is copied, so all styling seen later must come from replaying the bytes.
		formatting[0] = source.getFormatting(0, source.getLength());
		final DefaultStyledDocument document = new DefaultStyledDocument();
		document.insertString(0, source.getText(0, source.getLength()), null);
		return document;
	}

	private static AttributeSet at(DefaultStyledDocument document, int offset) {
		return document.getCharacterElement(offset).getAttributes();
	}

	@Test
	public void formattingStylesAnyDocumentAndPlacesImagesAndObjects() throws Exception {
		final byte[][] formatting = new byte[1][];
		final DefaultStyledDocument document = plain("<p align=\"center\"><u>a</u><img src=\"" + png(4, 2)
				+ "\" align=\"top\" width=\"8\" height=\"8\"><object component_index=\"2\" page=\"q\"></object>\u2011</p>",
				formatting);
		// Color.CYAN is the color expected back below as the background of the styled text.
		applyFormatting.applyFormatting(formatting[0], document, Color.BLACK, null, Color.CYAN, false, true);

		// The expected text is "a", one space standing for the image, λ for the object, then the
		// non-breaking hyphen, with no HTML markup left.
		assertEquals("a \u03BB\u2011", document.getText(0, document.getLength()));
		assertTrue(StyleConstants.isUnderline(at(document, 0)));
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(document.getParagraphElement(0).getAttributes()));
		assertEquals(Color.CYAN, StyleConstants.getBackground(at(document, 0)));
		// Both sizes given: the image keeps its aspect and fits inside them.
		final Icon icon = StyleConstants.getIcon(at(document, 1));
		// Fitting a 4×2 image into 8×8 allows a width factor of 2 and a height factor of 4; the
		// smaller factor, 2, gives 8×4.
		assertEquals(8, icon.getIconWidth());
		assertEquals(4, icon.getIconHeight());
		assertEquals(1, document.getProperty(StyledTextConstants.IMAGE_NON_RENDERED_KEY));
		assertSame(StyledTextConstants.DEFAULT_COMPONENT, StyleConstants.getComponent(at(document, 2)));
		assertEquals("q", at(document, 2).getAttribute("page"));
		// The non-breaking hyphen U+2011 is expected to get a monospaced font.
		assertEquals("monospaced", StyleConstants.getFontFamily(at(document, 3)));
	}

	@Test
	public void scriptsAreEvaluatedAndReplaceTheirPlaceholders() throws Exception {
		// ${candidate} reads this system property through the interpreter's system binding, so it
		// must be set before the formatting is applied.
		System.setProperty("candidate", "Ada");
		final byte[][] formatting = new byte[1][];
		final DefaultStyledDocument document = plain("<i>${candidate}</i>-<dyn>return ''</dyn>-<dyn>return 6*7</dyn>",
				formatting);
		applyFormatting.applyFormatting(formatting[0], document, Color.BLACK, null, null, false, true);

		// A script returning the empty string leaves nothing in its place, hence the two adjacent
		// hyphens; 6*7 fills the last placeholder with 42.
		assertEquals("Ada--42", document.getText(0, document.getLength()));
		// The italic from <i> stays on the substituted text at offset 1.
		assertTrue(StyleConstants.isItalic(at(document, 1)));
	}

	/** One character format holding only CF_SUB, run over [1, 2). */
	private static byte[] subscriptWithoutSize() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(FormattingControlWord.CHARACTER_FORMATTING.asInt());
		out.writeShort(1);
		out.writeShort(FormattingControlWord.CHARACTER_FORMAT.asInt());
		out.writeShort(FormattingControlWord.CF_SUB.asInt());
		out.writeShort(FormattingControlWord.END.asInt());
		out.writeShort(FormattingControlWord.RUN_DESCRIPTORS.asInt());
		out.writeShort(1);
		out.writeShort(FormattingControlWord.RUN_DESCRIPTOR.asInt());
		out.writeShort(FormattingControlWord.RUN_START.asInt());
		// Run bounds are floats; [1, 2) covers only the "2" of "H2O".
		out.writeFloat(1);
		out.writeShort(FormattingControlWord.RUN_END.asInt());
		out.writeFloat(2);
		out.writeShort(FormattingControlWord.END.asInt());
		return bytes.toByteArray();
	}

	@Test
	public void withoutADefaultFontSubscriptsAndScriptsStillApply() throws Exception {
		final ApplyFormatting noFont = new ApplyFormatting(new GroovyInterpreter(), new ImageResolver());
		final DefaultStyledDocument water = new DefaultStyledDocument();
		water.insertString(0, "H2O", null);
		// This instance never had a default font set, yet the subscript is still expected on
		// offset 1.
		noFont.applyFormatting(subscriptWithoutSize(), water, Color.BLACK, null, null, false, true);
		assertTrue(StyleConstants.isSubscript(at(water, 1)));
		final StyledTextDocument styledWater = new StyledTextDocument("");
		styledWater.insertString(0, "H2O", null);
		// The same bytes are also replayed through StyledTextDocument's own applyFormatting,
		// without a target document argument.
		styledWater.applyFormatting(subscriptWithoutSize(), Color.BLACK, null, null, false, true);
		assertTrue(StyleConstants.isSubscript(styledWater.getCharacterElement(1).getAttributes()));

		System.setProperty("candidate", "Ada");
		final byte[][] formatting = new byte[1][];
		final DefaultStyledDocument document = plain("<i>${candidate}</i>!", formatting);
		// Placeholder substitution is also expected to work without a default font.
		noFont.applyFormatting(formatting[0], document, Color.BLACK, null, null, false, true);
		assertEquals("Ada!", document.getText(0, document.getLength()));
	}

	@Test
	public void mathDescriptorsBecomeComponentsThroughTheStaticForm() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(FormattingControlWord.MATH_DESCRIPTORS.asInt());
		out.writeShort(1);
		out.writeShort(FormattingControlWord.MATH_DESCRIPTOR.asInt());
		out.writeShort(FormattingControlWord.MATH_INDEX.asInt());
		out.writeShort(0);
		out.writeShort(FormattingControlWord.MATH_EXPRESSION.asInt());
		out.writeFloat(4);
		out.writeUTF("x+y");
		out.writeShort(FormattingControlWord.MATH_START.asInt());
		// Start 1 and end 3 cover the two dots of "a..b", which become one λ, giving "aλb".
		out.writeFloat(1);
		out.writeShort(FormattingControlWord.MATH_END.asInt());
		out.writeFloat(3);
		out.writeShort(FormattingControlWord.END.asInt());
		final DefaultStyledDocument document = new DefaultStyledDocument();
		document.insertString(0, "a..b", null);
		// The static form takes every dependency explicitly: here no image resolver or font, zoom
		// 1, and the screen as target medium.
		ApplyFormatting.applyFormatting(bytes.toByteArray(), document, null, null, new ZoomFactor(1f), Media.TARGET_SCREEN,
				null, null, null, null, false, true);

		assertEquals("a\u03BBb", document.getText(0, document.getLength()));
		final AttributeSet math = at(document, 1);
		assertEquals("MathML", math.getAttribute(StyledTextHTMLDocument.MATH_TAG));
		assertEquals("x+y", math.getAttribute("math_expression"));
		// The math index is stored as a Short, matching the short that was written.
		assertEquals((short) 0, math.getAttribute("index"));
		assertSame(StyledTextConstants.DEFAULT_COMPONENT, StyleConstants.getComponent(math));
	}

	@Test
	public void failingImagesAndScriptsStopTheFormatting() throws Exception {
		// One image file that does not exist and one script that throws; each is expected to make
		// applyFormatting throw a RuntimeException.
		for (String html : new String[] {"<img src=\"" + new File(folder.getRoot(), "missing.png") + "\" align=\"top\">",
				"<dyn>throw new IllegalStateException('no')</dyn>"}) {
			final byte[][] formatting = new byte[1][];
			final DefaultStyledDocument document = plain(html, formatting);
			try {
				applyFormatting.applyFormatting(formatting[0], document, Color.BLACK, null, null, false, true);
				// Reached only if nothing was thrown; the HTML in the message shows which case
				// failed.
				fail(html);
			}
			catch (RuntimeException expected) {
				// The cause is expected to be the image reader's IOException or the script's own
				// IllegalStateException.
				assertTrue(expected.getCause() instanceof IOException || expected.getCause() instanceof IllegalStateException);
			}
		}
	}
}
