/*
 * Builds a Swing styled document from HTML text and converts it to and from a binary stream of
 * short control words. The constructors parse the HTML into a separate document, copy its plain
 * text across, then turn each element's attributes into character and paragraph attributes through
 * two static tables of Formatting actions: one per tag and one global. getFormatting walks a range
 * of this document and writes distinct character formats, runs, paragraph formats, paragraph
 * breaks and any image, object and script descriptors, in that order. applyFormatting reads the
 * same sections back, creating styles named "c.N" and "p.N" that the run and paragraph descriptors
 * refer to by index, and evaluates scripts through the interpreter. Font sizes, indents and tab
 * positions depend on defaultFont, media and zoomFactor, so those setters must be called before
 * applyFormatting for their values to be used.
 */
package vue.exam.driver.ui.swing.text;

import com.dorlera.core.ui.util.Media;
import com.dorlera.core.ui.util.UserInterfaceUtilities;
import com.dorlera.exam.driver.ui.swing.text.StyledTextConstants;
import com.dorlera.exam.driver.ui.swing.text.TabSetFactory;
import com.dorlera.util.Validator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationFailedException;

import vue.exam.core.content.ExamStoreException;
import vue.exam.core.script.IGroovyInterpreter;
import vue.exam.core.util.ColorParser;
import vue.exam.driver.ui.swing.text.html.CSSValueConverter;
import vue.exam.driver.ui.swing.text.html.StyledTextHTMLDocument;
import vue.exam.driver.ui.swing.text.zoom.ZoomFactor;

/**
 * Superclass for a styled text document which manages the scripting engine.
 */
public abstract class AbstractStyledTextDocument extends DefaultStyledDocument {

    /**
     * The style to use when applying an accommodation
     */
    public static final String ACCOMMODATION_STYLE_NAME = "AccommodationStyle";
    /**
     * The style to use when applying default formatting
     */
    public static final String DEFAULT_STYLE_NAME = "DefaultStyle";
    /**
     * Attribute name for the HTML align attribute
     */
    public static final String ALIGN_ATTR_NAME = "align";
    /**
     * Attribute name for the height attribute
     */
    public static final String HEIGHT_ATTR_NAME = "height";
    /**
     * Logger
     */
    protected static final Category LOG = Logger.getLogger(AbstractStyledTextDocument.class);
    /**
     * Alignment value, center
     */
    protected static final int ALIGN_CENTER = StyleConstants.ALIGN_CENTER;
    /**
     * Alignment value, justified
     */
    protected static final int ALIGN_JUSTIFIED = StyleConstants.ALIGN_JUSTIFIED;
    /**
     * Alignment value, leading
     */
    protected static final int ALIGN_LEADING = 4;
    /**
     * Alignment value, left
     */
    protected static final int ALIGN_LEFT = StyleConstants.ALIGN_LEFT;
    /**
     * Alignment value, right
     */
    protected static final int ALIGN_RIGHT = StyleConstants.ALIGN_RIGHT;
    /**
     * Alignment value, trailing
     */
    protected static final int ALIGN_TRAILING = 5;
    /**
     * Attribute name for the script source attribute
     */
    public static final String SCRIPT_SOURCE_ATTR_NAME = "script_src";
    /**
     * Attribute name for the script type attribute
     */
    protected static final String SCRIPT_TYPE_ATTR_NAME = "script_type";
    /**
     * Key identifier for retrieving the unzoomed/unscaled font size.
     */
    public static final String UNADJUSTED_FONT_SIZE = "unadjusted_font_size";
    /**
     * Key identifier for retrieving the unzoomed/unscaled height.
     */
    public static final String UNADJUSTED_HEIGHT = "unadjusted_height";
    /**
     * Key identifier for retrieving the unzoomed/unscaled image.
     */
    public static final String UNADJUSTED_IMAGE = "unadjusted_image";
    /**
     * Key identifier for retrieving the unzoomed/unscaled width.
     */
    public static final String UNADJUSTED_WIDTH = "unadjusted_width";
    /**
     * Attribute name for the width attribute
     */
    public static final String WIDTH_ATTR_NAME = "width";
    /**
     * Attribute name used for associating component attributes with a component index.
     */
    public static final String COMPONENT_INDEX = "component_index";
    /**
     * Attribute name used to store the page name (identifier).
     */
    public static final String COMPONENT_PAGE = "page";
    /**
     * Attribute name for the start offset for a script tag
     */
    protected static final String SCRIPT_START_ATTR_NAME = "script_start";
    /**
     * Attribute name for the end offset for a script tag
     */
    protected static final String SCRIPT_END_ATTR_NAME = "script_end";
    /**
     * Default style used when creating a document.
     */
    protected static final Style DEFAULT_STYLE;
    /**
     * Map of all supported horizontal alignments
     */
    protected static final Map<String, Integer> HORIZONTAL_ALIGNMENTS = StyledTextConstants.HORIZONTAL_ALIGNMENTS;
    /**
     * Attribute name for the end offset of an image
     */
    protected static final String IMAGE_END_ATTR_NAME = "image_end";
    /**
     * Image place holder. The image place holder is a space character.
     */
    protected static final String IMAGE_PLACEHOLDER = " ";
    /**
     * Attribute name for the image source attribute
     */
    protected static final String IMAGE_SOURCE_ATTR_NAME = "image_src";
    /**
     * Attribute name for the start offset of an image
     */
    protected static final String IMAGE_START_ATTR_NAME = "image_start";
    /**
     * Font family value meaning that no font is defined; treated as the null case.
     */
    protected static final String NO_FONT = "none";
    /**
     * Attribute name for the end offset for an object tag
     */
    protected static final String OBJECT_END_ATTR_NAME = "object_end";
    /**
     * Attribute name for the start offset for an object tag
     */
    protected static final String OBJECT_START_ATTR_NAME = "object_start";
    /**
     * Replaced element placeholder
     */
    protected static final String REPLACED_ELEMENT_TOKEN = "\u03BB";
    /**
     * Map of all supported vertical alignments
     */
    protected static final Map<String, FormattingControlWord> VERTICAL_ALIGNMENTS =
            StyledTextConstants.VERTICAL_ALIGNMENTS;
    /**
     * Attribute name for the zoom factor.
     */
    public static final String ZOOM_FACTOR = "zoom_factor";

    /**
     * Component set on every placeholder that readObjectDescriptors inserts for an object
     * descriptor.
     */
    protected static final Component DEFAULT_COMPONENT = StyledTextConstants.DEFAULT_COMPONENT;

    /**
     * Global attributes that apply to every tag they contain.
     */
    protected static final Map<Object, Formatting> globalAttributes = new HashMap<Object, Formatting>();
    /**
     * Map of tag to the formatting actions of its attributes.
     */
    protected static final Map<HTML.Tag, Map<Object, Formatting>> tagToAttribute =
            new HashMap<HTML.Tag, Map<Object, Formatting>>();

    static {
        // Actions for attributes of IMG elements; the constructor uses this table only when an
        // element's name attribute is HTML.Tag.IMG and the attribute key has an entry here.
        final Map<Object, Formatting> imgAttributes = new HashMap<Object, Formatting>();
        // Records the image source together with the element's start and end offsets;
        // createImageFormatting later reads all three back from the run's attributes. A non-String
        // source is rejected with IllegalArgumentException.
        imgAttributes.put(HTML.Attribute.SRC, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof String)) throw new IllegalArgumentException("String value expected.");
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(IMAGE_SOURCE_ATTR_NAME, value);
                // Offsets are boxed as Float because createImageFormatting casts these attributes
                // to Float when writing IMAGE_START and IMAGE_END.
                attributeSet.addAttribute(IMAGE_START_ATTR_NAME, (float) start);
                attributeSet.addAttribute(IMAGE_END_ATTR_NAME, (float) end);
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        // The width text must be a plain integer, or Integer.parseInt throws
        // NumberFormatException; it is stored as Integer to match the cast in
        // createImageFormatting.
        imgAttributes.put(HTML.Attribute.WIDTH, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(WIDTH_ATTR_NAME, Integer.parseInt(value.toString()));
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        // Same rule as the width entry: a plain integer string, stored as Integer for the HEIGHT
        // field that createImageFormatting writes.
        imgAttributes.put(HTML.Attribute.HEIGHT, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(HEIGHT_ATTR_NAME, Integer.parseInt(value.toString()));
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        // Registering under HTML.Tag.IMG is what routes IMG element attributes to the actions
        // above instead of the global table.
        tagToAttribute.put(HTML.Tag.IMG, imgAttributes);
    }

    static {
        // Actions for attributes of OBJECT elements, looked up by the constructor when the
        // element's tag is HTML.Tag.OBJECT.
        final Map<Object, Formatting> objectAttributes = new HashMap<Object, Formatting>();
        // Keyed by StyleConstants.NameAttribute, which every element carries, so this action fires
        // once for each OBJECT element and records its span as Float start and end offsets for
        // createObjectFormatting.
        objectAttributes.put(StyleConstants.NameAttribute, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(OBJECT_START_ATTR_NAME, (float) start);
                attributeSet.addAttribute(OBJECT_END_ATTR_NAME, (float) end);
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        objectAttributes.put(COMPONENT_INDEX, new Formatting() {

                @Override
                public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                    MutableAttributeSet attributeSet = new SimpleAttributeSet();
                    // The index is parsed into a Short because createObjectFormatting casts
                    // COMPONENT_INDEX to Short; text outside the short range or not an integer
                    // makes the constructor throw NumberFormatException.
                    attributeSet.addAttribute(COMPONENT_INDEX,new Short(value.toString()));
                    document.setCharacterAttributes(start, end - start, attributeSet, false);
                }
            });
        // The page value is stored as given; createObjectFormatting casts it to String and also
        // writes its length, so it must be a non-null String when objects are serialized.
        objectAttributes.put(COMPONENT_PAGE, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(COMPONENT_PAGE,value);
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });

        tagToAttribute.put(HTML.Tag.OBJECT, objectAttributes);
    }

    static {
        // Actions for the script tag; a script element's source can arrive under either
        // HTML.Attribute.SRC or the SCRIPT_SOURCE_ATTR_NAME key, and both store it under
        // SCRIPT_SOURCE_ATTR_NAME.
        final Map<Object, Formatting> scriptAttributes = new HashMap<Object, Formatting>();
        scriptAttributes.put(HTML.Attribute.SRC, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof String)) throw new IllegalArgumentException("String value expected.");
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(SCRIPT_SOURCE_ATTR_NAME, value);
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        // Fires for each script element, as with OBJECT, and stores its span as Float offsets that
        // createScriptFormatting writes as SCRIPT_START and SCRIPT_END.
        scriptAttributes.put(StyleConstants.NameAttribute, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(SCRIPT_START_ATTR_NAME, (float) start);
                attributeSet.addAttribute(SCRIPT_END_ATTR_NAME, (float) end);
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        scriptAttributes.put(SCRIPT_SOURCE_ATTR_NAME, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof String)) throw new IllegalArgumentException("String value expected.");
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(SCRIPT_SOURCE_ATTR_NAME, value);
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        // The type is stored under SCRIPT_TYPE_ATTR_NAME; when it is absent createScriptFormatting
        // writes a zero length and an empty string instead.
        scriptAttributes.put(HTML.Attribute.TYPE, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof String)) throw new IllegalArgumentException("String value expected.");
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                attributeSet.addAttribute(SCRIPT_TYPE_ATTR_NAME, value);
                document.setCharacterAttributes(start, end - start, attributeSet, false);
            }
        });
        tagToAttribute.put(StyledTextHTMLDocument.SCRIPT_TAG, scriptAttributes);
    }

    static {
        // DEFAULT_STYLE lives in a private StyleContext and inherits from that context's default
        // style. A family of NO_FONT and a size of 0 mark the font as unset:
        // writeRunFontFormatting leaves out CF_FONT when the family equals NO_FONT and CF_SIZE
        // when the size is not above zero.
        final StyleContext styleContext = new StyleContext();
        DEFAULT_STYLE = styleContext.addStyle(AbstractStyledTextDocument.DEFAULT_STYLE_NAME,
                styleContext.getStyle(StyleContext.DEFAULT_STYLE));
        StyleConstants.setFontFamily(DEFAULT_STYLE, NO_FONT);
        StyleConstants.setFontSize(DEFAULT_STYLE, 0);
    }

    static {
        // Lowercases the value and tries the vertical table first, storing the
        // FormattingControlWord as a character attribute that createImageFormatting and
        // createObjectFormatting write back out. Only when that misses is the horizontal table
        // tried, as paragraph alignment. A value found in neither table is ignored without error.
        globalAttributes.put(HTML.Attribute.ALIGN, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof String)) throw new IllegalArgumentException("String value expected.");
                MutableAttributeSet attributeSet = new SimpleAttributeSet();
                String align = ((String) value).toLowerCase();
                FormattingControlWord vertical = VERTICAL_ALIGNMENTS.get(align);
                if (vertical != null) {
                    attributeSet.addAttribute(ALIGN_ATTR_NAME, vertical);
                    document.setCharacterAttributes(start, end - start, attributeSet, false);
                }
                else {
                    Integer horizontal = HORIZONTAL_ALIGNMENTS.get(align);
                    if (horizontal != null) {
                        StyleConstants.setAlignment(attributeSet, horizontal);
                        document.setParagraphAttributes(start, end - start, attributeSet, false);
                    }
                }
            }
        });
        // B and STRONG both set bold. Inline tags reach these entries because the HTML document
        // stores them as attribute keys on the content elements they wrap.
        globalAttributes.put(HTML.Tag.B, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setBold(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        // A String is parsed by ColorParser, and any exception it raises becomes an
        // IllegalArgumentException quoting the received value. A Color is used as is, and any
        // other type is rejected.
        globalAttributes.put(HTML.Attribute.COLOR, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                Color color;
                if (value instanceof String)
                    try {
                        color = ColorParser.getColor((String) value);
                    }
                    catch (Exception ignore) {
                        throw new IllegalArgumentException("String or color value expected. '" + value
                                + "' was recieved.");
                    }
                else if (value instanceof Color)
                    color = (Color) value;
                else
                    throw new IllegalArgumentException("String or color value expected.");
                StyleConstants.setForeground(mutableAttributeSet, color);
                document.setCharacterAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        // Same conversion as COLOR but sets the background; the error message here does not
        // include the received value.
        globalAttributes.put(HTML.Attribute.BGCOLOR, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                Color color;
                if (value instanceof String)
                    try {
                        color = ColorParser.getColor((String) value);
                    }
                    catch (Exception ignore) {
                        throw new IllegalArgumentException("String or color value expected.");
                    }
                else if (value instanceof Color)
                    color = (Color) value;
                else
                    throw new IllegalArgumentException("String or color value expected.");
                StyleConstants.setBackground(mutableAttributeSet, color);
                document.setCharacterAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        globalAttributes.put(HTML.Tag.EM, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setItalic(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        // The FONT tag's value is its own nested attribute set. Each name inside it that has a
        // global entry is dispatched over the same span, so face, color and size on a font tag are
        // applied as if they stood alone; names with no entry are skipped.
        globalAttributes.put(HTML.Tag.FONT, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof AttributeSet)) throw new IllegalArgumentException("AttributeSet value expected.");
                AttributeSet fontAttributes = (AttributeSet) value;
                Enumeration enumeration = fontAttributes.getAttributeNames();
                while (enumeration.hasMoreElements()) {
                    Object name = enumeration.nextElement();
                    if (globalAttributes.containsKey(name)) {
                        globalAttributes.get(name).apply(document, start, end, fontAttributes.getAttribute(name));
                    }
                }
            }
        });
        // Sets the font family from the face attribute, which must be a String.
        globalAttributes.put(HTML.Attribute.FACE, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof String)) throw new IllegalArgumentException("String value expected.");
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                StyleConstants.setFontFamily(mutableAttributeSet, (String) value);
                document.setCharacterAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        // Uses toString, so any value type is accepted as a family name here, unlike FACE.
        globalAttributes.put(CSS.Attribute.FONT_FAMILY, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                StyleConstants.setFontFamily(mutableAttributeSet, value.toString());
                document.setCharacterAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        // The CSS value's text must be a plain integer; a value carrying a unit suffix makes
        // Integer.parseInt throw NumberFormatException.
        globalAttributes.put(CSS.Attribute.FONT_SIZE, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                StyleConstants.setFontSize(mutableAttributeSet, Integer.parseInt(value.toString()));
                document.setCharacterAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        // CSS indents and margins are converted by CSSValueConverter.toFloat and set on the
        // paragraphs the span covers, not on its characters.
        globalAttributes.put(CSS.Attribute.TEXT_INDENT, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                StyleConstants.setFirstLineIndent(mutableAttributeSet, CSSValueConverter.toFloat(value.toString()));
                document.setParagraphAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        globalAttributes.put(CSS.Attribute.MARGIN_LEFT, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                StyleConstants.setLeftIndent(mutableAttributeSet, CSSValueConverter.toFloat(value.toString()));
                document.setParagraphAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        globalAttributes.put(CSS.Attribute.MARGIN_RIGHT, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                StyleConstants.setRightIndent(mutableAttributeSet, CSSValueConverter.toFloat(value.toString()));
                document.setParagraphAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        // Only the exact text "0" is skipped, leaving space-above undefined so
        // writeParagraphFormatting writes no PF_SPACE_BEFORE; any other text, including "0px", is
        // converted and applied.
        globalAttributes.put(CSS.Attribute.MARGIN_TOP, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();

                if (!"0".equals(value.toString())) {
                    StyleConstants.setSpaceAbove(mutableAttributeSet, CSSValueConverter.toFloat(value.toString()));
                    document.setParagraphAttributes(start, end - start, mutableAttributeSet, false);
                }
            }
        });
        // Same rule as the top margin: exactly "0" leaves space-below undefined.
        globalAttributes.put(CSS.Attribute.MARGIN_BOTTOM, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                if (!"0".equals(value.toString())) {
                    StyleConstants.setSpaceBelow(mutableAttributeSet, CSSValueConverter.toFloat(value.toString()));
                    document.setParagraphAttributes(start, end - start, mutableAttributeSet, false);
                }
            }
        });
        globalAttributes.put(HTML.Tag.I, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setItalic(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        // The HTML size text is taken directly as the point size and must be a String holding an
        // integer.
        globalAttributes.put(HTML.Attribute.SIZE, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                if (!(value instanceof String)) throw new IllegalArgumentException("String value expected.");
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                StyleConstants.setFontSize(mutableAttributeSet, Integer.parseInt((String) value));
                document.setCharacterAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        // S and STRIKE both map to strikethrough.
        globalAttributes.put(HTML.Tag.S, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setStrikeThrough(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        globalAttributes.put(HTML.Tag.STRIKE, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setStrikeThrough(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        globalAttributes.put(HTML.Tag.STRONG, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setBold(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        // SUB and SUP set only the subscript or superscript flag here; any smaller size is set
        // later when readCharacterFormatting reads CF_SUB or CF_SUPER.
        globalAttributes.put(HTML.Tag.SUB, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setSubscript(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        globalAttributes.put(HTML.Tag.SUP, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setSuperscript(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
        // The value is cast to String and turned into a TabSet by TabSetFactory, then set as a
        // paragraph attribute.
        globalAttributes.put("tab_stops", new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet mutableAttributeSet = new SimpleAttributeSet();
                TabSet tabSet = TabSetFactory.make((String) value);
                StyleConstants.setTabSet(mutableAttributeSet, tabSet);
                document.setParagraphAttributes(start, end - start, mutableAttributeSet, false);
            }
        });
        globalAttributes.put(HTML.Tag.U, new Formatting() {

            @Override
            public void apply(AbstractStyledTextDocument document, int start, int end, Object value) {
                MutableAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setUnderline(attributes, true);
                document.setCharacterAttributes(start, end - start, attributes, false);
            }
        });
    }

    /**
     * Immutable description of a default font: face name, a Font style bitmask and a point size.
     * readCharacterFormatting uses it to seed the default style and to derive subscript and
     * superscript sizes.
     */
    public final static class FontDescriptor {

        private final String face;
        private final Integer size;
        private final Integer style;

        /**
         * Parameters run face, style, size; the checks reject an empty face, a null style and a
         * null, negative or zero size, so getSize always returns a positive value.
         */
        public FontDescriptor(String face, Integer style, Integer size) {
            Validator.notEmpty("face", face);
            Validator.notNull("style", style);
            Validator.notNull("size", size);
            Validator.notNegative("size", size);
            Validator.notZero("size", size);
            this.face = face;
            this.style = style;
            this.size = size;
        }

        /**
         * Two descriptors are equal when face, style and size are all equal, the same three fields
         * that hashCode mixes.
         */
        @Override
        public boolean equals(Object object) {
            if (object == this)
                return true;
            else if (!(object instanceof FontDescriptor))
                return false;
            else {
                FontDescriptor other = (FontDescriptor) object;
                return face.equals(other.face) && style.equals(other.style) && size.equals(other.size);
            }
        }

        public String getFace() {
            return face;
        }

        public Integer getSize() {
            return size;
        }

        public Integer getStyle() {
            return style;
        }

        /**
         * Combines face, style shifted left 16 bits and size with a multiplier of 37; equal
         * descriptors always hash equally because equals compares the same fields.
         */
        @Override
        public int hashCode() {
            int hash = 8675309;
            hash = 37 * hash + getFace().hashCode();
            hash = 37 * hash + (style << 16);
            hash = 37 * hash + size;
            return hash;
        }

        /**
         * Tests the Font.BOLD bit of the style mask; a style of Font.BOLD | Font.ITALIC makes both
         * isBold and isItalic true.
         */
        public boolean isBold() {
            return (style & Font.BOLD) != 0;
        }

        public boolean isItalic() {
            return (style & Font.ITALIC) != 0;
        }
    }

    /**
     * Pairs a document offset with the text a script produced there, so readScriptDescriptors can
     * evaluate every script first and insert the results afterwards.
     */
    private final static class Insertable {

        private final String text;
        private final int offset;

        private Insertable(int offset, String text) {
            this.offset = offset;
            this.text = text;
        }

        public int getOffset() {
            return offset;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "Insertable{" + "offset=" + offset + ", text='" + text + '\'' + '}';
        }
    }

    /**
     * One action per attribute key. start and end are offsets in this document, and
     * implementations pass end - start as the length to setCharacterAttributes or
     * setParagraphAttributes.
     */
    private static interface Formatting {

        public void apply(AbstractStyledTextDocument document, int start, int end, Object value);
    }
    /**
     * Null only when the no-argument constructor was used; evaluateScript and verifyScript call
     * it, so script sections need a non-null interpreter.
     */
    protected final IGroovyInterpreter interpreter;
    /**
     * Null until setDefaultFont is called; readCharacterFormatting reads it only when it creates
     * the default style, and CF_SUB and CF_SUPER read it when no CF_SIZE came first.
     */
    protected FontDescriptor defaultFont;

    /**
     * Supplies the DPI used by scaleForDPI and by the font-size adjustment in
     * readCharacterFormatting.
     */
    protected Media media = Media.TARGET_SCREEN;

    /**
     * Starts at a factor of 1.0 and is changed in place by setZoomFactor; readCharacterFormatting
     * applies it to every size it reads.
     */
    protected ZoomFactor zoomFactor = new ZoomFactor(1.0f);

    /**
     * Creates a new instance.
     *
     * @throws IllegalArgumentException IllegalArgumentException. Message contains the cause.
     */
    protected AbstractStyledTextDocument(String html, IGroovyInterpreter interpreter) throws BadLocationException,
            IOException {
        // Delegates with an empty logical-style map, so only the HTML text and element attributes
        // are applied.
        this(html, interpreter, new HashMap<Integer, Style>());
    }

    /**
     * Creates a new instance.
     *
     * @throws IllegalArgumentException IllegalArgumentException. Message contains the cause.
     */
    protected AbstractStyledTextDocument(String html, IGroovyInterpreter interpreter,
                                         Map<Integer, Style> logicalStyles) throws BadLocationException, IOException {

        // All three arguments must be non-null; the style map may be empty.
        Validator.notNull("html", html);
        Validator.notNull("interpreter", interpreter);
        Validator.notNull("logicalStyles", logicalStyles);
        this.interpreter = interpreter;
        // The i18n document property is set before any text is inserted, because AbstractDocument
        // consults it as text goes in.
        getDocumentProperties().put("i18n", Boolean.TRUE);
        // The HTML is parsed into a separate document; only its plain text and its element
        // attributes are carried over into this one.
        final HTMLDocument document = new StyledTextHTMLDocument(html);
        // The HTML
        if (document.getLength() > 0 && "\n".equals(document.getText(0, 1)))
            document.remove(0, 1);
        // After the leading newline is dropped, the parsed text is appended in one step with
        // DEFAULT_STYLE, so offsets in both documents match and the element offsets used below are
        // valid here; calculateRawLength makes the same adjustment.
        insertString(getLength(), document.getText(0, document.getLength()), DEFAULT_STYLE);
        // Sorting the starts ascending applies logical styles in document order; each one restyles
        // all text from its start to the end, so a later start overrides an earlier style from
        // that point on.
        final SortedMap<Integer, Style> sorted = new TreeMap<Integer, Style>(logicalStyles);
        // The styles and the logical styles
        for (Integer start : sorted.keySet()) {
            // Example: styles A at 0 and B at 10 on 30 characters. A restyles 0 to 30, then B
            // restyles 10 to 30, leaving A only on 0 to 9. Each style is first parented to
            // DEFAULT_STYLE and registered in the parsed document.
            final Style style = logicalStyles.get(start);
            style.setResolveParent(DEFAULT_STYLE);
            document.addStyle(style.getName(), DEFAULT_STYLE);
            document.setLogicalStyle(start, style);
            final String remainingText = document.getText(start, document.getLength() - start);
            replace(start, remainingText.length(), remainingText, style);
        }
        // The attributes
        Element element = document.getDefaultRootElement();
        // ElementIterator visits every element of the parsed document depth first, branch and leaf
        // alike, so attributes on paragraphs and on content runs are both handled.
        ElementIterator elementIterator = new ElementIterator(element);
        while ((element = elementIterator.next()) != null) {
            final AttributeSet htmlAttributeSet = element.getAttributes();
            HTML.Tag nameAttribute = (HTML.Tag) htmlAttributeSet.getAttribute(StyleConstants.NameAttribute);
            Enumeration attributeNames = htmlAttributeSet.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                final Object name = attributeNames.nextElement();
                // The per-tag action is used when the element's tag has a table with an entry for
                // this key. Otherwise the global table is tried, except for the key equal to the
                // tag itself. For example, WIDTH on an IMG element goes to the IMG table, while an
                // HTML.Tag.B key on a content element goes to the global table.
                if (name.equals(nameAttribute) || !tagToAttribute.containsKey(nameAttribute)
                        || !tagToAttribute.get(nameAttribute).containsKey(name)) {
                    if (!name.equals(nameAttribute) && globalAttributes.containsKey(name)) {
                        final Object attribute = htmlAttributeSet.getAttribute(name);
                        // The element's span in the parsed document is used directly, since both
                        // documents hold the same text.
                        int endOffset = element.getEndOffset();
                        int startOffset = element.getStartOffset();
                        globalAttributes.get(name).apply(this, startOffset, endOffset, attribute);
                    }
                }
                else {
                    final Object attribute = htmlAttributeSet.getAttribute(name);
                    int startOffset = element.getStartOffset();
                    int endOffset = element.getEndOffset();
                    tagToAttribute.get(nameAttribute).get(name).apply(this, startOffset, endOffset, attribute);
                }
            }
        }
    }

    /** Creates a new instance. */
    protected AbstractStyledTextDocument() {
        // Leaves the interpreter null, so this instance cannot serialize or evaluate scripts.
        interpreter = null;
    }

    /**
     * Requires an interpreter but parses no HTML; text and formatting must come from elsewhere.
     */
    protected AbstractStyledTextDocument(IGroovyInterpreter interpreter) {
        if (interpreter == null) throw new IllegalArgumentException("Null: interpreter");
        this.interpreter = interpreter;
    }

    /**
     * Apply a background color.
     *
     * @param color background color
     */
    protected void applyBackgroundColor(Color color) {
        // A null color does nothing. Otherwise the color covers the whole text, and the
        // setCharacterAttributes override stretches the range by one so the final position is
        // covered too.
        if (color != null) {
            MutableAttributeSet attributeSet = new SimpleAttributeSet();
            StyleConstants.setBackground(attributeSet, color);
            setCharacterAttributes(0, getLength(), attributeSet, false);
        }
    }

    /**
     * Apply a fore color.
     *
     * @param foreColor fore color
     */
    protected void applyForeColor(Color foreColor) {
        // Same pattern as the background: null is ignored, otherwise every character is recolored
        // with replace false, so other attributes stay.
        if (foreColor != null) {
            MutableAttributeSet attributeSet = new SimpleAttributeSet();
            StyleConstants.setForeground(attributeSet, foreColor);
            setCharacterAttributes(0, getLength(), attributeSet, false);
        }
    }

    /**
     * Apply formatting data and replace the fonts and styles.
     *
     * @param formatting               formatting data
     * @param defaultForeColor         default foreground color
     * @param overridingForegroundColor overriding foreground color
     * @param overridingBackgroundColor overriding background color
     * @param replace                  passed through to {@link #setCharacterAttributes} and {@link #setParagraphAttributes} method
     * @param leftToRight              <code>true</code> if the orientation is left to right or <code>false</code> otherwise
     */
    public void applyFormatting(byte[] formatting, Color defaultForeColor, Color overridingForegroundColor,
                                Color overridingBackgroundColor, boolean replace, boolean leftToRight) {
        // Applies the stream at offset 0, so the descriptors' relative offsets are taken as
        // absolute.
        applyFormatting(0, formatting, defaultForeColor, overridingForegroundColor, overridingBackgroundColor, replace,
                leftToRight);
    }

    /**
     * Apply formatting data and replace the fonts and styles.
     *
     * @param offset                   Insertion offset.
     * @param formatting               formatting data
     * @param defaultForeColor         default foreground color
     * @param overridingForegroundColor overriding foreground color
     * @param overridingBackgroundColor overriding background color
     * @param replace                  passed through to {@link #setCharacterAttributes} and {@link #setParagraphAttributes} method
     * @param leftToRight              <code>true</code> if the orientation is left to right or <code>false</code> otherwise
     */
    public void applyFormatting(int offset, byte[] formatting, Color defaultForeColor,
                                Color overridingForegroundColor, Color overridingBackgroundColor, boolean replace,
                                boolean leftToRight) {
        // Null formatting leaves the document unchanged and applies neither the override colors
        // nor the special-character pass.
        if (formatting != null) {
            DataInputStream stream = null;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(formatting);
                stream = new DataInputStream(bais);
                // Reads one section at a time until no bytes remain; each section begins with a
                // control word that selects its reader. Words not listed, such as the END written
                // after image, object and script sections, are read and ignored.
                while (stream.available() > 0) {
                    short controlWord = stream.readShort();
                    switch (FormattingControlWord.fromShort(controlWord)) {
                        case RUN_DESCRIPTORS:
                            // Run and paragraph descriptors receive the negation of replace as the
                            // replace flag for setCharacterAttributes and setParagraphAttributes,
                            // while scripts receive replace unchanged.
                            readRunDescriptors(offset, stream, !replace);
                            break;
                        case CHARACTER_FORMATTING:
                            // Character formatting must come before the run descriptors, because
                            // readRunDescriptors looks up the "c.N" styles that this section
                            // creates; getFormatting writes them in that order.
                            readCharacterFormatting(defaultForeColor, stream);
                            break;
                        case PARAGRAPH_FORMATTING:
                            readParagraphFormatting(offset, stream, leftToRight);
                            break;
                        case PARAGRAPH_DESCRIPTORS:
                            readParagraphDescriptors(offset, stream, !replace);
                            break;
                        case IMAGE_DESCRIPTORS:
                            readImageDescriptors(offset, stream);
                            break;
                        case OBJECT_DESCRIPTORS:
                            readObjectDescriptors(offset, stream);
                            break;
                        case SCRIPT_DESCRIPTORS:
                            readScriptDescriptors(offset, stream, replace);
                            break;
                    }
                }
                // The override colors are applied after every section, so they win over any
                // CF_COLOR or CF_HIGHLIGHT value from the stream.
                applyForeColor(overridingForegroundColor);
                applyBackgroundColor(overridingBackgroundColor);
                // Runs last so the monospaced family is set over whatever font the runs gave each
                // non-breaking hyphen.
                formatSpecialCharacters();
            }
            catch (Exception ex) {
                // Any failure, including IOException, BadLocationException and script errors,
                // leaves the call as an unchecked RuntimeException wrapping the cause; sections
                // already applied stay applied.
                throw new RuntimeException(ex);
            }
            finally {
                //
                // Close the stream
                //
                try {
                    if (stream != null) {
                        stream.close();
                    }
                }
                catch (IOException ex) {
                    LOG.error("Failed to close DataInputStream", ex);
                }
            }
        }
    }

    /**
     * Apply a decoration by setting the background color.
     *
     * @param startPosition            offset of the decoration start
     * @param runLength                length of the decoration run
     * @param highlightBackgroundColor decoration background color
     */
    public void applyHighlightBackgroundColorDecoration(int startPosition, int runLength,
                                                        Color highlightBackgroundColor) {
        // Merges a background color over the run without replacing other attributes; when the run
        // reaches the end of the text, the override also covers the trailing position.
        final MutableAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setBackground(attributeSet, highlightBackgroundColor);
        setCharacterAttributes(startPosition, runLength, attributeSet, false);
    }

    /**
     * Receives the evaluated script text with tabs already turned into character references, at an
     * absolute document offset; readScriptDescriptors calls it in descending offset order.
     */
    protected abstract void applyScript(int offset, String text, boolean replace) throws BadLocationException,
            IOException;

    /**
     * Each subclass defines how the zoom factor is applied to the given element.
     */
    public abstract void applyZoomFactor(final Element element);

    /**
     * Calculate the length of the HTML text.
     *
     * @param text text
     * @return True length of the HTML
     * @throws IllegalArgumentException if the text is null
     */
    public static int calculateRawLength(String text) throws IOException, BadLocationException {
        // Parses the text the way the constructor does and drops one leading newline from the
        // count. Example: if parsing yields a newline followed by "abc", the result is 3, matching
        // the length the constructor inserts.
        if (text == null) throw new IllegalArgumentException("Null: text");
        final AbstractDocument document = new StyledTextHTMLDocument(text);
        final int length = document.getLength();
        if (document.getLength() > 0 && "\n".equals(document.getText(0, 1)))
            return length - 1;
        else
            return length;
    }

    /**
     * Writes one image descriptor to the side stream when the run has an image source, and returns
     * true so getFormatting can count it. The run must also carry Float start and end offsets and
     * an align value of type FormattingControlWord, because all three are cast unconditionally.
     */
    private static boolean createImageFormatting(AttributeSet runAttributes, DataOutputStream imageStream)
            throws IOException {
        if (runAttributes.isDefined(IMAGE_SOURCE_ATTR_NAME)) {
            final String imageSource = (String) runAttributes.getAttribute(IMAGE_SOURCE_ATTR_NAME);
            imageStream.writeShort(FormattingControlWord.IMAGE_DESCRIPTOR.asInt());
            imageStream.writeShort(FormattingControlWord.IMAGE_START.asInt());
            imageStream.writeFloat((Float) runAttributes.getAttribute(AbstractStyledTextDocument.IMAGE_START_ATTR_NAME));
            imageStream.writeShort(FormattingControlWord.IMAGE_END.asInt());
            imageStream.writeFloat((Float) runAttributes.getAttribute(AbstractStyledTextDocument.IMAGE_END_ATTR_NAME));
            imageStream.writeShort(FormattingControlWord.IMAGE_ALIGNMENT.asInt());
            imageStream.writeShort(((FormattingControlWord) runAttributes.getAttribute(AbstractStyledTextDocument.ALIGN_ATTR_NAME))
                    .asInt());
            imageStream.writeShort(FormattingControlWord.IMAGE_SOURCE.asInt());
            // The source length is written as a float before writeUTF, which adds its own length
            // prefix; readers skip the float and rely on readUTF.
            imageStream.writeFloat(imageSource.length());
            imageStream.writeUTF(imageSource);
            // Width and height are optional and are written only when the run defines them, each
            // as an int after its control word.
            if (runAttributes.getAttribute(AbstractStyledTextDocument.WIDTH_ATTR_NAME) != null) {
                imageStream.writeShort(FormattingControlWord.WIDTH.asInt());
                imageStream.writeInt((Integer) runAttributes.getAttribute(AbstractStyledTextDocument.WIDTH_ATTR_NAME));
            }
            if (runAttributes.getAttribute(AbstractStyledTextDocument.HEIGHT_ATTR_NAME) != null) {
                imageStream.writeShort(FormattingControlWord.HEIGHT.asInt());
                imageStream.writeInt((Integer) runAttributes.getAttribute(AbstractStyledTextDocument.HEIGHT_ATTR_NAME));
            }
            // END closes this descriptor; writeImageFormatting relies on it when copying the
            // descriptors into the main stream.
            imageStream.writeShort(FormattingControlWord.END.asInt());
            return true;
        }
        else
            return false;
    }

    /**
     * Emits an object descriptor when the run carries a component index. The page must be a String
     * and the offsets Floats; alignment is added only when defined. Returns true so the caller
     * counts it.
     */
    private static boolean createObjectFormatting(AttributeSet runAttributes, DataOutputStream objectStream)
            throws IOException {
        if (runAttributes.isDefined(COMPONENT_INDEX)) {
            objectStream.writeShort(FormattingControlWord.OBJECT_DESCRIPTOR.asInt());
            /*
            * Page index
            */
            String pageID = (String) runAttributes.getAttribute(COMPONENT_PAGE);
            objectStream.writeShort(FormattingControlWord.OBJECT_PAGE.asInt());
            objectStream.writeFloat(pageID.length());
            objectStream.writeUTF(pageID);
            /*
            * Component index
            */
            objectStream.writeShort(FormattingControlWord.OBJECT_INDEX.asInt());
            objectStream.writeShort(((Short) runAttributes.getAttribute(COMPONENT_INDEX)).shortValue());
            /*
            * Object start/stop
            */
            objectStream.writeShort(FormattingControlWord.OBJECT_START.asInt());
            objectStream.writeFloat((Float) runAttributes.getAttribute(AbstractStyledTextDocument.OBJECT_START_ATTR_NAME));
            objectStream.writeShort(FormattingControlWord.OBJECT_END.asInt());
            objectStream.writeFloat((Float) runAttributes.getAttribute(AbstractStyledTextDocument.OBJECT_END_ATTR_NAME));
            /*
            * Alignment
            */
            if (runAttributes.isDefined(AbstractStyledTextDocument.ALIGN_ATTR_NAME)) {
                objectStream.writeShort(FormattingControlWord.OBJECT_ALIGNMENT.asInt());
                objectStream.writeShort(((FormattingControlWord) runAttributes.getAttribute(ALIGN_ATTR_NAME)).asInt());
            }
            objectStream.writeShort(FormattingControlWord.END.asInt());
            return true;
        }
        return false;
    }

    /**
     * Copies every paragraph attribute at the offset, then overlays the character attributes, so a
     * character value wins on conflicts. The exceptions are the two font-size keys that
     * overwriteAttribute refuses, so a size defined on the paragraph stays.
     */
    protected MutableAttributeSet createScriptAttributes(int offset) {
        final MutableAttributeSet scriptAttributes = new SimpleAttributeSet();
        final AttributeSet characterAttributes = getCharacterElement(offset).getAttributes();
        final AttributeSet paragraphAttributes = getParagraphElement(offset).getAttributes();
        Enumeration names = paragraphAttributes.getAttributeNames();
        while (names.hasMoreElements()) {
            final Object name = names.nextElement();
            scriptAttributes.addAttribute(name, paragraphAttributes.getAttribute(name));
        }
        names = characterAttributes.getAttributeNames();
        while (names.hasMoreElements()) {
            final Object name = names.nextElement();
            if (overwriteAttribute(name)) {
                scriptAttributes.addAttribute(name, characterAttributes.getAttribute(name));
            }
        }
        return scriptAttributes;
    }

    /**
     * Writes a script descriptor when the run has script source, always in the fixed field order
     * that writeScriptFormatting copies without inspecting. The source is then checked by the
     * interpreter, so a script that fails validation makes getFormatting throw
     * CompilationFailedException.
     */
    private boolean createScriptFormatting(AttributeSet runAttributes, DataOutputStream scriptStream)
            throws IOException, CompilationFailedException {
        if (runAttributes.isDefined(SCRIPT_SOURCE_ATTR_NAME)) {
            final String scriptSource = (String) runAttributes.getAttribute(SCRIPT_SOURCE_ATTR_NAME);
            scriptStream.writeShort(FormattingControlWord.SCRIPT_DESCRIPTOR.asInt());
            scriptStream.writeShort(FormattingControlWord.SCRIPT_START.asInt());
            scriptStream.writeFloat((Float) runAttributes.getAttribute(SCRIPT_START_ATTR_NAME));
            scriptStream.writeShort(FormattingControlWord.SCRIPT_END.asInt());
            scriptStream.writeFloat((Float) runAttributes.getAttribute(SCRIPT_END_ATTR_NAME));
            scriptStream.writeShort(FormattingControlWord.SCRIPT_TYPE.asInt());
            final String type = (String) runAttributes.getAttribute(AbstractStyledTextDocument.SCRIPT_TYPE_ATTR_NAME);
            // A missing type is written as length 0 and an empty string, keeping the field layout
            // fixed for writeScriptFormatting.
            scriptStream.writeFloat(type == null ? 0 : type.length());
            scriptStream.writeUTF(type == null ? "" : type);
            scriptStream.writeShort(FormattingControlWord.SCRIPT_SOURCE.asInt());
            scriptStream.writeFloat(scriptSource.length());
            scriptStream.writeUTF(scriptSource);
            scriptStream.writeShort(FormattingControlWord.END.asInt());
            verifyScript(scriptSource);
            return true;
        }
        else
            return false;
    }

    /**
     * A null evaluation result is logged and replaced by the text "ERROR", so a result is always
     * returned. Any exception is logged with the source flattened onto one line and rethrown as
     * IllegalStateException.
     */
    private String evaluateScript(String source) {
        try {
            Object interpreted = interpreter.evaluate(source);
            if (interpreted == null) {
                LOG.error("Scripting exception, the script evaluation returned null");
                LOG.error(source.replaceAll("\n", " <new line> "));
            }
            return (interpreted == null) ? "ERROR" : interpreted.toString();
        }
        catch (CompilationFailedException ex) {
            LOG.error("Scripting exception, the script evaluation returned error");
            LOG.error(source.replaceAll("\n", " <new line> "));
            throw new IllegalStateException(ex);
        }
        catch (Exception ex) {
            LOG.error("Scripting exception, the script evaluation returned error");
            LOG.error(source.replaceAll("\n", " <new line> "));
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Gives each non-breaking hyphen a monospaced family. The existing attributes are copied and
     * replace is true, so only the family changes while the other attributes of that character
     * stay.
     */
    private void formatSpecialCharacters() throws BadLocationException {
        String text = getText(0, getLength());
        // For U2011 (non-breaking hyphen)
        for (int position = text.indexOf(8209); position >= 0; position = text.indexOf(8209, position + 1)) {
            final MutableAttributeSet attributeSet = new SimpleAttributeSet(getCharacterElement(position).getAttributes()
                    .copyAttributes());
            StyleConstants.setFontFamily(attributeSet, "monospaced");
            this.setCharacterAttributes(position, 1, attributeSet, true);
        }
    }

    public FontDescriptor getDefaultFont() {
        return defaultFont;
    }

    /**
     * Walks the character runs from start to end, collecting distinct attribute sets whose list
     * positions become the "c.N" indexes. Image, object and script descriptors go into side
     * buffers because each section's count must be written before its descriptors. Output order:
     * CHARACTER_FORMATTING, RUN_DESCRIPTORS, PARAGRAPH_FORMATTING, PARAGRAPH_DESCRIPTORS, then the
     * image, object and script sections when present.
     */
    public byte[] getFormatting(int start, int end) throws CompilationFailedException {
        DataOutputStream outputStream = null;
        DataOutputStream imageStream = null;
        DataOutputStream objectStream = null;
        DataOutputStream scriptStream = null;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            outputStream = new DataOutputStream(baos);

            ByteArrayOutputStream baosImageDescriptor = new ByteArrayOutputStream();
            imageStream = new DataOutputStream(baosImageDescriptor);

            ByteArrayOutputStream baosObjectDescriptor = new ByteArrayOutputStream();
            objectStream = new DataOutputStream(baosObjectDescriptor);

            ByteArrayOutputStream baosScriptDescriptor = new ByteArrayOutputStream();
            scriptStream = new DataOutputStream(baosScriptDescriptor);

            List<AttributeSet> runFonts = new ArrayList<AttributeSet>();
            List<Element> allRunElements = new ArrayList<Element>();
            int startOffset = start;
            int endOffset = startOffset;
            int imageCount = 0;
            int objectCount = 0;
            int scriptCount = 0;
            // Example: start 5, end 20, runs covering 0 to 10 and 10 to 30. The first run is cut
            // off at 10, the second is clipped to 20, and the loop stops with two runs recorded.
            while (endOffset < end) {
                final Element runElement = getCharacterElement(startOffset);
                final AttributeSet runAttributes = runElement.getAttributes();
                endOffset = runElement.getEndOffset() >= end ? end : runElement.getEndOffset();
                // contains uses AttributeSet equality, so runs with equal attributes share one
                // font entry and one index.
                if (!runFonts.contains(runAttributes))
                    runFonts.add(runAttributes);
                if (createImageFormatting(runAttributes, imageStream)) imageCount++;
                if (createObjectFormatting(runAttributes, objectStream)) objectCount++;
                if (createScriptFormatting(runAttributes, scriptStream)) scriptCount++;
                allRunElements.add(runElement);
                startOffset = endOffset;
            }
            // Write out all the run font data.
            outputStream.writeShort(FormattingControlWord.CHARACTER_FORMATTING.asInt());
            // The count is written as a short, and readCharacterFormatting reads that many
            // formats, each ending with END.
            outputStream.writeShort(runFonts.size());
            // Font data
            writeRunFontFormatting(runFonts, outputStream);
            // Run data
            writeRunFormatting(outputStream, allRunElements, runFonts, start, end);
            // Paragraph data
            writeParagraphFormatting(outputStream, start, end);
            // Images
            writeImageFormatting(outputStream, baosImageDescriptor, imageCount);
            // Objects
            writeObjectFormatting(outputStream, baosObjectDescriptor, objectCount);
            // Scripts
            writeScriptFormatting(outputStream, baosScriptDescriptor, scriptCount);
            // Closing here flushes everything into baos before toByteArray is called below; the
            // finally block closes every stream again either way.
            outputStream.close();
        }
        catch (IOException ex) {
            // IOException from writing becomes IllegalStateException, so callers only need to
            // handle CompilationFailedException.
            throw new IllegalStateException(ex);
        }
        finally {
            //
            // Close the stream
            //
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex) {
                    LOG.error("Failed to close outputStream", ex);
                }
            }
            if (imageStream != null) {
                try {
                    imageStream.close();
                }
                catch (IOException ex) {
                    LOG.error("Failed to close imageStream", ex);
                }
            }
            if (objectStream != null) {
                try {
                    objectStream.close();
                }
                catch (IOException ex) {
                    LOG.error("Failed to close objectStream", ex);
                }
            }
            if (scriptStream != null) {
                try {
                    scriptStream.close();
                }
                catch (IOException ex) {
                    LOG.error("Failed to close scriptStream", ex);
                }
            }
        }
        // Reached only when no exception escaped, so the returned bytes always hold every section
        // written above.
        return baos.toByteArray();
    }

    /**
     * Defaults to Media.TARGET_SCREEN until setMedia is called.
     */
    public Media getMedia() {
        return media;
    }

    /**
     * Get the document position (offset) from the line and column.
     *
     * @param line   line one based
     * @param column column zero based
     * @return offset document position
     * @throws IllegalArgumentException if the line is zero
     * @throws BadLocationException     the offset in the buffer is not a legal location
     */
    public int getPosition(int line, int column) throws BadLocationException, IllegalArgumentException {
        final List<String> lines = toLineList();
        if (lines == null)
            throw new NullPointerException("Exception: Unable to parse string into lines.");
        // Zero is rejected explicitly; a line past the last one ignores the column and returns the
        // summed length of all lines.
        if (line == 0) throw new IllegalArgumentException("line=0");
        int position = 0;
        for (int i = 0; i < lines.size(); i++) {
            String string = lines.get(i);
            if (line == i + 1) {
                position += column;
                break;
            }
            else {
                position += string.length();
            }
        }
        return position;
    }

    /**
     * Returns false only for StyleConstants.Size and CSS font-size, the keys
     * createScriptAttributes must not take from the character attributes.
     */
    private static boolean overwriteAttribute(Object attributeName) {
        for (final Object nonOverwriteableAttribute : new Object[]{StyleConstants.Size, CSS.Attribute.FONT_SIZE}){
            if (nonOverwriteableAttribute.equals(attributeName))
                return false;
        }
        return true;
    }

    /**
     * Creates the "DefaultStyle" style in this document on first use and seeds it from
     * defaultFont. The unzoomed size is kept under UNADJUSTED_FONT_SIZE and the displayed size is
     * zoomed and DPI-adjusted. It then builds one "c.i" style per format in the stream, each
     * inheriting from that default.
     */
    private void readCharacterFormatting(Color defaultColor, DataInputStream stream) throws IOException {
        if (stream == null) throw new IllegalArgumentException("Null:stream");
        Style defaultStyle = getStyle(DEFAULT_STYLE_NAME);
        if (defaultStyle == null) {
            defaultStyle = addStyle(DEFAULT_STYLE_NAME, null);
            // Apply the default font attributes only where there is no current definition.
            if (defaultFont != null) {
                if (defaultStyle.getAttribute(StyleConstants.FontFamily) == null)
                    StyleConstants.setFontFamily(defaultStyle, defaultFont.getFace().toLowerCase());
                if (defaultStyle.getAttribute(StyleConstants.FontSize) == null) {
                    // The raw point size is stored separately so later rescaling can start from
                    // the unzoomed value rather than the adjusted one.
                    int trueUnadjustedFontSize = defaultFont.getSize();
                    defaultStyle.addAttribute(AbstractStyledTextDocument.UNADJUSTED_FONT_SIZE,
                            trueUnadjustedFontSize);
                    StyleConstants.setFontSize(defaultStyle, UserInterfaceUtilities.getDPIAdjustedFontSize(
                            zoomFactor.apply(defaultFont.getSize()), media.getDPI()));
                }
                if (defaultStyle.getAttribute(StyleConstants.Italic) == null && defaultFont.isItalic())
                    StyleConstants.setItalic(defaultStyle, defaultFont.isItalic());
                if (defaultStyle.getAttribute(StyleConstants.Bold) == null && defaultFont.isBold())
                    StyleConstants.setBold(defaultStyle, defaultFont.isBold());
            }
        }
        // Styles named "c.0" through "c.count-1" are reused when present, so reapplying formatting
        // adds attributes onto the existing styles instead of starting from empty ones.
        final int count = stream.readShort();
        for (int i = 0; i < count; i++) {
            int intData;
            String stringData;
            Integer trueUnadjustedFontSize = null;
            String name = "c." + i;
            Style currentStyle = getStyle(name);
            if (currentStyle == null)
                currentStyle = addStyle(name, defaultStyle);
            // Each format starts with the caller's default color; a CF_COLOR later in the same
            // format replaces it.
            StyleConstants.setForeground(currentStyle, defaultColor);
            short cword;
            // Reads control words until END; every format written by writeRunFontFormatting ends
            // with one.
            while ((cword = stream.readShort()) != FormattingControlWord.END.asShort()) {
                switch (FormattingControlWord.fromShort(cword)) {
                    // The opening marker of a format carries no data.
                    case CHARACTER_FORMAT:
                        break;
                    // Keeps the raw size under UNADJUSTED_FONT_SIZE and sets the displayed size
                    // from the zoomed value adjusted for the media DPI; the raw size is also kept
                    // locally for a later CF_SUB or CF_SUPER.
                    case CF_SIZE:
                        intData = stream.readInt();
                        trueUnadjustedFontSize = Integer.valueOf(intData);
                        currentStyle.addAttribute(AbstractStyledTextDocument.UNADJUSTED_FONT_SIZE,
                                trueUnadjustedFontSize);
                        StyleConstants.setFontSize(currentStyle, UserInterfaceUtilities.getDPIAdjustedFontSize(
                                zoomFactor.apply(intData), media.getDPI()));
                        break;
                    // The float length before the name is read and discarded, since readUTF
                    // carries its own length.
                    case CF_FONT:
                        stream.readFloat();
                        stringData = stream.readUTF();
                        StyleConstants.setFontFamily(currentStyle, stringData);
                        break;
                    case CF_UNDERLINE:
                        StyleConstants.setUnderline(currentStyle, true);
                        break;
                    // Carries no data and changes nothing.
                    case CF_FAMILY:
                        break;
                    case CF_ITALIC:
                        StyleConstants.setItalic(currentStyle, true);
                        break;
                    case CF_BOLD:
                        StyleConstants.setBold(currentStyle, true);
                        break;
                    case CF_STRIKE:
                        StyleConstants.setStrikeThrough(currentStyle, true);
                        break;
                    case CF_SUB:
                        // Subscript and superscript are 3 smaller than the size read earlier in
                        // this format, or than the default font size when no CF_SIZE came first.
                        // With neither, only the flag is set. Example: size 12 gives 9.
                        // writeRunFontFormatting writes CF_SIZE before CF_SUB and CF_SUPER, so a
                        // written size is always seen first.
                        if (trueUnadjustedFontSize != null || defaultFont != null) {
                            int subSize = trueUnadjustedFontSize == null ? defaultFont.getSize() - 3 : trueUnadjustedFontSize.intValue() - 3;
                            currentStyle.addAttribute(AbstractStyledTextDocument.UNADJUSTED_FONT_SIZE,
                                    subSize);
                            StyleConstants.setFontSize(currentStyle, UserInterfaceUtilities.getDPIAdjustedFontSize(
                                        zoomFactor.apply(subSize),media.getDPI()));
                        }
                        StyleConstants.setSubscript(currentStyle, true);
                        break;
                    // Sizes superscript exactly as CF_SUB sizes subscript, three points below the
                    // size in effect.
                    case CF_SUPER:
                        if (trueUnadjustedFontSize != null || defaultFont != null) {
                            int supSize = trueUnadjustedFontSize == null ? defaultFont.getSize() - 3 : trueUnadjustedFontSize.intValue() - 3;
                            currentStyle.addAttribute(AbstractStyledTextDocument.UNADJUSTED_FONT_SIZE,
                                    supSize);
                            StyleConstants.setFontSize(currentStyle,UserInterfaceUtilities.getDPIAdjustedFontSize(
                                        zoomFactor.apply(supSize),media.getDPI()));
                        }

                        StyleConstants.setSuperscript(currentStyle, true);
                        break;
                    // Colors are RGB ints from Color.getRGB; the Color(int) constructor ignores
                    // the alpha bits.
                    case CF_COLOR:
                        intData = stream.readInt();
                        StyleConstants.setForeground(currentStyle, new Color(intData));
                        break;
                    case CF_HIGHLIGHT:
                        intData = stream.readInt();
                        StyleConstants.setBackground(currentStyle, new Color(intData));
                        break;
                    case END:
                        trueUnadjustedFontSize = null;
                        break;
                    // Any control word without a case here aborts the read with
                    // IllegalArgumentException.
                    default:
                        throw new IllegalArgumentException("Unrecognized control word");
                }
            }
        }
    }

    /**
     * Subclasses read the image section, and its descriptors must be consumed completely, or the
     * next section header in applyFormatting would be read from the wrong place.
     */
    protected abstract void readImageDescriptors(int offset, DataInputStream stream) throws BadLocationException,
            ExamStoreException, IOException;

    /**
     * Reads each object's fields until END. When the word after a field is END, the text from
     * start to end, shifted by offset, is replaced with REPLACED_ELEMENT_TOKEN carrying the
     * object's attributes and DEFAULT_COMPONENT. Example: offset 100, start 4, end 5 replaces one
     * character at 104.
     */
    protected void readObjectDescriptors(int offset, DataInputStream stream) throws BadLocationException, IOException {
        if (stream == null) throw new IllegalArgumentException("Null: stream");
        final int count = stream.readShort();
        for (int i = 0; i < count; i++) {
            short cword;
            float start = 0f;
            float end = 0f;
            final MutableAttributeSet objectAttributes = new SimpleAttributeSet();
            cword = stream.readShort();
            while (cword != FormattingControlWord.END.asShort()) {
                switch (FormattingControlWord.fromShort(cword)) {
                    case OBJECT_DESCRIPTOR:
                        break;
                    case OBJECT_PAGE:
                        stream.readFloat();
                        String pageID = stream.readUTF();
                        objectAttributes.addAttribute(COMPONENT_PAGE,pageID);
                        break;
                    case OBJECT_INDEX:
                        short index = stream.readShort();
                        objectAttributes.addAttribute(COMPONENT_INDEX, index);
                        break;
                    case OBJECT_START:
                        start = stream.readFloat();
                        break;
                    case OBJECT_END:
                        end = stream.readFloat();
                        break;
                    case OBJECT_ALIGNMENT:
                        final short alignment = stream.readShort();
                        objectAttributes.addAttribute(AbstractStyledTextDocument.ALIGN_ATTR_NAME, alignment);
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Unrecognized control word [%d]", cword));
                }
                cword = stream.readShort();
                if (cword == FormattingControlWord.END.asShort()) {
                    StyleConstants.setComponent(objectAttributes, DEFAULT_COMPONENT);
                    // Float offsets are truncated to int after adding the insertion offset.
                    int insertion = (int) (start + offset);
                    replace(insertion, (int) (end - start), REPLACED_ELEMENT_TOKEN, objectAttributes);
                }
            }
        }
    }

    /**
     * Applies style "p.format" over each described span, shifted by offset. Example: offset 10,
     * start 0, end 12, format 1 applies "p.1" from 10 to 22. The styles must already exist from
     * PARAGRAPH_FORMATTING.
     */
    private void readParagraphDescriptors(int offset, DataInputStream stream, boolean replace) throws IOException {
        if (stream == null) throw new IllegalArgumentException("Null:stream");
        int count = stream.readShort();
        for (int i = 0; i < count; i++) {
            float start = 0.0F;
            float end = 0.0F;
            short format = 0;
            short cword = stream.readShort();
            while (cword != FormattingControlWord.END.asShort()) {
                switch (FormattingControlWord.fromShort(cword)) {
                    case PARAGRAPH_DESCRIPTOR:
                        break;
                    case PARAGRAPH_FORMAT:
                        format = stream.readShort();
                        break;
                    case PARAGRAPH_START:
                        start = stream.readFloat();
                        break;
                    case PARAGRAPH_END:
                        end = stream.readFloat();
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized control word");
                }
                // The style is applied only when END follows a field, so a descriptor that is
                // nothing but END applies no style.
                if ((cword = stream.readShort()) == FormattingControlWord.END.asShort()) {
                    setParagraphAttributes((int) (start + offset), (int) (end - start), getStyle("p."
                            + format), replace);
                }
            }
        }
    }

    /**
     * Creates "p.0" through "p.count-1" as children of "DefaultStyle", which CHARACTER_FORMATTING
     * creates first when getFormatting wrote the stream. Indents and tab positions are scaled for
     * the media DPI; line spacing and the spaces above and below are used as read.
     */
    private void readParagraphFormatting(int offset, DataInputStream stream, boolean leftToRight) throws IOException {
        if (stream == null) throw new IllegalArgumentException("Null:stream");
        Style defaultStyle = getStyle(DEFAULT_STYLE_NAME);
        int count = stream.readShort();
        for (int i = 0; i < count; i++) {
            short cword;
            final Style style = addStyle("p." + i, defaultStyle);
            List<TabStop> tabStops = new ArrayList<TabStop>();
            cword = stream.readShort();
            while (cword != FormattingControlWord.END.asShort()) {
                switch (FormattingControlWord.fromShort(cword)) {
                    // Each tab is a run of fields ending with END. Position, alignment and leader
                    // are declared outside the tab loop, so a tab that omits a field keeps the
                    // previous tab's value.
                    case TAB_SET:
                        float position = 0.0F;
                        int alignment = 0;
                        int leader = 0;
                        short tabCount = stream.readShort();
                        for (int j = 0; j < tabCount; j++) {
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
                                        throw new IllegalArgumentException(String.format("Unrecognized control word: %s (%d)",
                                                FormattingControlWord.fromShort(cword), cword));
                                }
                                cword = stream.readShort();
                                if (cword == FormattingControlWord.END.asShort()) {
                                    // Tab positions are scaled for the media DPI.
                                    final float tabLocation = scaleForDPI(position);
                                    // The scaled position is rounded to the nearest int: 72.4
                                    // becomes 72, 72.5 becomes 73.
                                    tabStops.add(new TabStop((int) (tabLocation + 0.5), alignment, leader));
                                }
                            }
                        }
                        break;
                    case PARAGRAPH_FORMAT:
                        break;
                    case PF_ALIGN_JUSTIFIED:
                        StyleConstants.setAlignment(style, StyleConstants.ALIGN_JUSTIFIED);
                        break;
                    // Leading and trailing resolve to left or right from leftToRight: leading is
                    // left for left-to-right text and right otherwise, and trailing is the
                    // opposite.
                    case PF_ALIGN_LEADING:
                        StyleConstants.setAlignment(style,
                                leftToRight ? StyleConstants.ALIGN_LEFT : StyleConstants.ALIGN_RIGHT);
                        break;
                    case PF_ALIGN_LEFT:
                        StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
                        break;
                    case PF_ALIGN_RIGHT:
                        StyleConstants.setAlignment(style, StyleConstants.ALIGN_RIGHT);
                        break;
                    case PF_ALIGN_TRAILING:
                        StyleConstants.setAlignment(style, leftToRight ? StyleConstants.ALIGN_RIGHT
                                : StyleConstants.ALIGN_LEFT);
                        break;
                    // First, left and right indents go through scaleForDPI, the same scaling used
                    // for tab positions.
                    case PF_FIRST_INDENT:
                        StyleConstants.setFirstLineIndent(style, scaleForDPI(stream.readFloat()));
                        break;
                    case PF_LEFT_INDENT:
                        StyleConstants.setLeftIndent(style, scaleForDPI(stream.readFloat()));
                        break;
                    case PF_LINE_SPACING:
                        StyleConstants.setLineSpacing(style, stream.readFloat());
                        break;
                    case PF_ALIGN_CENTER:
                        StyleConstants.setAlignment(style, ALIGN_CENTER);
                        break;
                    case PF_RIGHT_INDENT:
                        StyleConstants.setRightIndent(style, scaleForDPI(stream.readFloat()));
                        break;
                    case PF_SPACE_AFTER:
                        StyleConstants.setSpaceBelow(style, stream.readFloat());
                        break;
                    case PF_SPACE_BEFORE:
                        StyleConstants.setSpaceAbove(style, stream.readFloat());
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized control word");
                }
                // The collected tabs become the style's TabSet when the format's END is reached; a
                // format without TAB_SET gets no tab set.
                cword = stream.readShort();
                if (cword == FormattingControlWord.END.asShort() && !tabStops.isEmpty()) {
                    final TabStop[] tabs = tabStops.toArray(new TabStop[tabStops.size()]);
                    StyleConstants.setTabSet(style, new TabSet(tabs));
                }
            }
        }
    }

    /**
     * Each run applies style "c.font" from start + offset for end - start characters. Example:
     * offset 50, start 5, end 15, font 2 applies "c.2" to 50 + 5 = 55 through 65.
     */
    private void readRunDescriptors(int offset, DataInputStream stream, boolean replace) throws IOException {
        if (stream == null) throw new IllegalArgumentException("Null:stream");
        int count = stream.readShort();
        for (int i = 0; i < count; i++) {
            float start = 0.0F;
            float end = 0.0F;
            short font = 0;
            short cword = stream.readShort();
            while (cword != FormattingControlWord.END.asShort()) {
                switch (FormattingControlWord.fromShort(cword)) {
                    case RUN_DESCRIPTOR:
                        break;
                    case RUN_FONT:
                        font = stream.readShort();
                        break;
                    case RUN_START:
                        start = stream.readFloat();
                        break;
                    case RUN_END:
                        end = stream.readFloat();
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized control word");
                }
                // As with paragraphs, the style is applied only when a field is followed by END.
                if ((cword = stream.readShort()) == FormattingControlWord.END.asShort()) {
                    Style style = getStyle("c." + font);
                    setCharacterAttributes(
                            (int) (start + offset),
                            (int) (end - start),
                            style,
                            replace);
                }
            }
        }
    }

    /**
     * Evaluates every script first, then applies the results. addFirst reverses their order, and
     * since getFormatting writes scripts in ascending offset order, later offsets are applied
     * before earlier ones. Text applied at one offset therefore does not move the offsets of
     * scripts before it.
     */
    private void readScriptDescriptors(int offset, DataInputStream stream, boolean replace) throws BadLocationException,
            IOException {
        Validator.notNull("stream", stream);
        int numberOfScripts = stream.readShort();
        final Deque<Insertable> scripts = new ArrayDeque<Insertable>(numberOfScripts);
        for (int i = 0; i < numberOfScripts; i++) {
            int start = 0;
            final String result;
            String script = "";
            short cword = stream.readShort();
            while (cword != FormattingControlWord.END.asShort()) {
                switch (FormattingControlWord.fromShort(cword)) {
                    case SCRIPT_DESCRIPTOR:
                        break;
                    case SCRIPT_TYPE:
                        stream.readFloat();
                        stream.readUTF();
                        break;
                    case SCRIPT_START:
                        // Only the start offset is kept, made absolute by adding offset; the end
                        // and type are read and discarded.
                        start = offset + (int) stream.readFloat();
                        break;
                    case SCRIPT_END:
                        stream.readFloat();
                        break;
                    case SCRIPT_SOURCE:
                        stream.readFloat();
                        script = stream.readUTF();
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized control word");
                }
                cword = stream.readShort();
            }
            // Evaluation can throw IllegalStateException, which applyFormatting wraps again, so
            // one bad script stops the whole apply.
            result = evaluateScript(script);
            // Tabs in the result are turned into the character reference &#09; before the text
            // reaches applyScript.
            final String converted = result.replaceAll("\t", "&#09;");
            scripts.addFirst(new Insertable(start, converted));
        }
        for (final Insertable script : scripts) {
            final String text = script.getText();
            // An empty result deletes the single character at the script's offset instead of
            // calling applyScript.
            if (text == null || text.length() == 0)
                remove(script.getOffset(), 1);
            else
                applyScript(script.getOffset(), text, replace);
        }
    }

    /**
     * Scales a length by the media DPI over the default screen DPI and returns it unchanged when
     * they match. If the media DPI were twice the default, 36 would become 72.
     */
    public float scaleForDPI(float position) {
        if (media.getDPI() == Media.DEFAULT_SCREEN.getDPI()) {
            // don't even bother the multiplication
            return position;
        }
        else {
            return position * ((1.0F * media.getDPI()) / Media.DEFAULT_SCREEN.getDPI());
        }
    }

    /* (non-Javadoc)
    * @see javax.swing.text.DefaultStyledDocument#setCharacterAttributes(int, int, javax.swing.text.AttributeSet, boolean)
    */
    @Override
    public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
        // A range that ends exactly at getLength is stretched by one so it also covers the
        // position after the last character. Example: on a 10-character document, offset 0 and
        // length 10 become length 11.
        int newLength = length;
        if (offset + length == getLength())
            newLength++;
        super.setCharacterAttributes(offset, newLength, s, replace);
    }

    /**
     * Takes effect only when readCharacterFormatting creates the default style or sizes a CF_SUB
     * or CF_SUPER without a preceding CF_SIZE.
     */
    public void setDefaultFont(FontDescriptor defaultFont) {
        this.defaultFont = defaultFont;
    }

    /**
     * Changes the DPI used by later reads; styles already built keep their sizes.
     */
    public void setMedia(final Media media) {
        this.media = media;
    }

    /**
     * Set the intrinsic zoom factor.
     *
     * @param zf zoom factor
     */
    public void setZoomFactor(final double zf) {
        // Changes the shared ZoomFactor in place; sizes already computed in existing styles are
        // not recalculated here.
        zoomFactor.setFactor((float) zf);
    }

    /**
     * Splits the text into lines that keep their terminators, adding a final newline if missing. A
     * carriage return or a line feed ends a line, whichever comes first. Example: "a\r\nb" yields
     * "a\r", "\n" and "b\n", so a CR-LF pair counts as two lines for getPosition.
     */
    private List<String> toLineList() throws BadLocationException {
        final List<String> lines = new ArrayList<String>();
        String s = getText(0, getLength());
        if (!s.endsWith("\n"))
            s = s + "\n";
        final int cnt = s.length();
        // The carriage-return search runs on each pass only if one was found at the start, so text
        // without one skips that search.
        int r = s.indexOf(13, 0);
        int q;
        for (int p = 0; p < cnt; p = q + 1) {
            q = s.indexOf(10, p);
            if (r >= 0) {
                r = s.indexOf(13, p);
                if (r > -1 && r < q) {
                    q = r;
                }
            }
            if (q == -1) {
                q = cnt;
            }
            lines.add(s.substring(p, q + 1));
        }
        return lines;
    }

    @Override
    public String toString() {
        return "AbstractStyledTextDocument{" + "defaultFont=" + defaultFont + ", interpreter=" + interpreter
                + ", media=" + media + ", zoomFactor=" + zoomFactor + '}';
    }

    /**
     * Validation only; CompilationFailedException propagates to getFormatting's caller.
     */
    private void verifyScript(String source) throws CompilationFailedException {
        interpreter.validate(source);
    }

    /**
     * Copies the buffered image descriptors into the main stream under an IMAGE_DESCRIPTORS header
     * and count. Each control word is decoded so the exact number of data bytes after it is
     * copied. A zero count writes nothing, and the closing END is read and ignored by
     * applyFormatting.
     */
    private static void writeImageFormatting(DataOutputStream stream,
                                             ByteArrayOutputStream baosImageDescriptor, int imageCount)
            throws IOException {
        if (imageCount > 0) {
            DataInputStream dataInputStream = null;
            try {
                final ByteArrayInputStream baisImage = new ByteArrayInputStream(baosImageDescriptor.toByteArray());
                dataInputStream = new DataInputStream(baisImage);
                stream.writeShort(FormattingControlWord.IMAGE_DESCRIPTORS.asInt());
                stream.writeShort(imageCount);
                while (dataInputStream.available() > 0) {
                    short controlWord = dataInputStream.readShort();
                    switch (FormattingControlWord.fromShort(controlWord)) {
                        case IMAGE_DESCRIPTOR:
                            stream.writeShort(controlWord);
                            break;
                        case IMAGE_START:
                            stream.writeShort(controlWord);
                            stream.writeFloat(dataInputStream.readFloat());
                            break;
                        case IMAGE_END:
                            stream.writeShort(controlWord);
                            stream.writeFloat(dataInputStream.readFloat());
                            break;
                        case IMAGE_ALIGNMENT:
                            stream.writeShort(controlWord);
                            stream.writeShort(dataInputStream.readShort());
                            break;
                        case IMAGE_SOURCE:
                            stream.writeShort(controlWord);
                            stream.writeFloat(dataInputStream.readFloat());
                            stream.writeUTF(dataInputStream.readUTF());
                            break;
                        case WIDTH:
                            stream.writeShort(controlWord);
                            stream.writeInt(dataInputStream.readInt());
                            break;
                        case HEIGHT:
                            stream.writeShort(controlWord);
                            stream.writeInt(dataInputStream.readInt());
                            break;
                        case END:
                            stream.writeShort(controlWord);
                            break;
                        default:
                            throw new IllegalArgumentException("Unrecognized control word");
                    }
                }
                stream.writeShort(FormattingControlWord.END.asInt());
            }
            finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
        }
    }

    /**
     * Same scheme as the image section for objects: header, count, each descriptor copied word by
     * word, then a closing END.
     */
    private static void writeObjectFormatting(DataOutputStream stream,
                                              ByteArrayOutputStream baosObjectDescriptor, int objectCount)
            throws IOException {
        if (objectCount < 1) return;
        if (objectCount > 0) {
            DataInputStream dataInputStream = null;
            try {
                final ByteArrayInputStream baisObject = new ByteArrayInputStream(baosObjectDescriptor.toByteArray());
                dataInputStream = new DataInputStream(baisObject);
                stream.writeShort(FormattingControlWord.OBJECT_DESCRIPTORS.asInt());
                stream.writeShort(objectCount);
                while (dataInputStream.available() > 0) {
                    short controlWord = dataInputStream.readShort();
                    switch (FormattingControlWord.fromShort(controlWord)) {
                        case OBJECT_DESCRIPTOR:
                            stream.writeShort(controlWord);
                            break;
                        case OBJECT_PAGE:
                            stream.writeShort(controlWord);
                            stream.writeFloat(dataInputStream.readFloat());
                            stream.writeUTF(dataInputStream.readUTF());
                            break;
                        case OBJECT_INDEX:
                            stream.writeShort(controlWord);
                            stream.writeShort(dataInputStream.readShort());
                            break;
                        case OBJECT_START:
                            stream.writeShort(controlWord);
                            stream.writeFloat(dataInputStream.readFloat());
                            break;
                        case OBJECT_END:
                            stream.writeShort(controlWord);
                            stream.writeFloat(dataInputStream.readFloat());
                            break;
                        case OBJECT_ALIGNMENT:
                            stream.writeShort(controlWord);
                            stream.writeFloat(dataInputStream.readFloat());
                            break;
                        case END:
                            stream.writeShort(controlWord);
                            break;
                        default:
                            throw new IllegalArgumentException(String.format("Unrecognized control word [%d]", controlWord));
                    }
                }
                stream.writeShort(FormattingControlWord.END.asInt());
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
        }
    }

    /**
     * Collects every paragraph overlapping start to end and their distinct attribute sets. Each
     * set is written as a format whose position becomes the "p.N" index, followed by one
     * descriptor per paragraph with offsets relative to start.
     */
    private void writeParagraphFormatting(DataOutputStream stream, int start, int end) throws IOException {
        int startOffset = start;
        final List<Element> paragraphs = new ArrayList<Element>();
        final List<AttributeSet> paragraphAttributes = new ArrayList<AttributeSet>();
        // First collect the paragraphs and their distinct attributes.
        boolean quit = false;
        while (!quit) {
            final Element paragraph = getParagraphElement(startOffset);
            // The paragraph's end is clipped to end, so the last paragraph collected is the one
            // containing end.
            int endOffset = paragraph.getEndOffset() >= end ? end : paragraph.getEndOffset();
            AttributeSet attributes = paragraph.getAttributes();
            if (!paragraphAttributes.contains(attributes)) paragraphAttributes.add(attributes);
            paragraphs.add(paragraph);
            // The loop always records at least one paragraph, even when start equals end.
            if (endOffset >= end) {
                quit = true;
            }
            else
                startOffset = endOffset;
        }
        // Then write out all the paragraph formats.
        stream.writeShort(FormattingControlWord.PARAGRAPH_FORMATTING.asInt());
        stream.writeShort(paragraphAttributes.size());
        for (AttributeSet attributes : paragraphAttributes) {
            stream.writeShort(FormattingControlWord.PARAGRAPH_FORMAT.asInt());
            // Only the six alignment constants map to control words; any other alignment value
            // stops the whole serialization with IllegalArgumentException.
            Integer alignment = (Integer) attributes.getAttribute(StyleConstants.Alignment);
            if (alignment != null) {
                switch (alignment) {
                    case ALIGN_LEFT:
                        stream.writeShort(FormattingControlWord.PF_ALIGN_LEFT.asInt());
                        break;
                    case ALIGN_RIGHT:
                        stream.writeShort(FormattingControlWord.PF_ALIGN_RIGHT.asInt());
                        break;
                    case ALIGN_CENTER:
                        stream.writeShort(FormattingControlWord.PF_ALIGN_CENTER.asInt());
                        break;
                    case ALIGN_JUSTIFIED:
                        stream.writeShort(FormattingControlWord.PF_ALIGN_JUSTIFIED.asInt());
                        break;
                    case ALIGN_LEADING:
                        stream.writeShort(FormattingControlWord.PF_ALIGN_LEADING.asInt());
                        break;
                    case ALIGN_TRAILING:
                        stream.writeShort(FormattingControlWord.PF_ALIGN_TRAILING.asInt());
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized alignment");
                }
            }
            // isDefined checks only the set's own attributes, so values inherited from a parent
            // style are not written.
            if (attributes.isDefined(StyleConstants.LeftIndent)) {
                stream.writeShort(FormattingControlWord.PF_LEFT_INDENT.asInt());
                stream.writeFloat(StyleConstants.getLeftIndent(attributes));
            }
            if (attributes.isDefined(StyleConstants.RightIndent)) {
                stream.writeShort(FormattingControlWord.PF_RIGHT_INDENT.asInt());
                stream.writeFloat(StyleConstants.getRightIndent(attributes));
            }
            if (attributes.isDefined(StyleConstants.FirstLineIndent)) {
                stream.writeShort(FormattingControlWord.PF_FIRST_INDENT.asInt());
                stream.writeFloat(StyleConstants.getFirstLineIndent(attributes));
            }
            if (attributes.isDefined(StyleConstants.SpaceAbove)) {
                stream.writeShort(FormattingControlWord.PF_SPACE_BEFORE.asInt());
                stream.writeFloat(StyleConstants.getSpaceAbove(attributes));
            }
            if (attributes.isDefined(StyleConstants.SpaceBelow)) {
                stream.writeShort(FormattingControlWord.PF_SPACE_AFTER.asInt());
                stream.writeFloat(StyleConstants.getSpaceBelow(attributes));
            }
            if (attributes.isDefined(StyleConstants.LineSpacing)) {
                stream.writeShort(FormattingControlWord.PF_LINE_SPACING.asInt());
                stream.writeFloat(StyleConstants.getLineSpacing(attributes));
            }
            // Each tab is written as TAB, position, alignment, leader and END, the order
            // readParagraphFormatting expects; positions are written as stored.
            TabSet tabSet = StyleConstants.getTabSet(attributes);
            if (tabSet != null) {
                stream.writeShort(FormattingControlWord.TAB_SET.asInt());
                stream.writeShort(tabSet.getTabCount());
                for (int j = 0; j < tabSet.getTabCount(); j++) {
                    TabStop tabStop = tabSet.getTab(j);
                    stream.writeShort(FormattingControlWord.TAB.asInt());
                    stream.writeShort(FormattingControlWord.TAB_POSITION.asInt());
                    stream.writeFloat(tabStop.getPosition());
                    stream.writeShort(FormattingControlWord.TAB_ALIGNMENT.asInt());
                    stream.writeInt(tabStop.getAlignment());
                    stream.writeShort(FormattingControlWord.TAB_LEADER.asInt());
                    stream.writeInt(tabStop.getLeader());
                    stream.writeShort(FormattingControlWord.END.asInt());
                }
            }
            // END closes this paragraph format.
            stream.writeShort(FormattingControlWord.END.asInt());
        }
        // These are the paragraph breaks.
        stream.writeShort(FormattingControlWord.PARAGRAPH_DESCRIPTORS.asInt());
        stream.writeShort(paragraphs.size());
        for (Element paragraphElement : paragraphs) {
            // Example: start 5, end 20, paragraphs covering 0 to 12 and 12 to 30 become 0 to 7 and
            // 7 to 15.
            startOffset = paragraphElement.getStartOffset() < start ? 0 : paragraphElement.getStartOffset() - start;
            int endOffset = paragraphElement.getEndOffset() > end ? end - start : paragraphElement.getEndOffset() - start;
            stream.writeShort(FormattingControlWord.PARAGRAPH_DESCRIPTOR.asInt());
            stream.writeShort(FormattingControlWord.PARAGRAPH_START.asInt());
            stream.writeFloat(startOffset);
            stream.writeShort(FormattingControlWord.PARAGRAPH_END.asInt());
            stream.writeFloat(endOffset);
            stream.writeShort(FormattingControlWord.PARAGRAPH_FORMAT.asInt());
            // The index is the paragraph's position in the distinct-attributes list, which
            // readParagraphFormatting turns into the style name "p." plus that index.
            stream.writeShort(paragraphAttributes.indexOf(paragraphElement.getAttributes()));
            stream.writeShort(FormattingControlWord.END.asInt());
        }
    }

    /**
     * Writes one format per distinct attribute set, always opening with CHARACTER_FORMAT and
     * closing with END. The family is left out when it equals NO_FONT and the size when it is not
     * above zero. Colors are written only when defined on the set itself, and the flags as bare
     * control words.
     */
    private static void writeRunFontFormatting(List<AttributeSet> runFonts, DataOutputStream stream)
            throws IOException {
        for (AttributeSet attributes : runFonts) {
            stream.writeShort(FormattingControlWord.CHARACTER_FORMAT.asInt());
            String fontFamily;
            if (!NO_FONT.equalsIgnoreCase(fontFamily = StyleConstants.getFontFamily(attributes))) {
                stream.writeShort(FormattingControlWord.CF_FONT.asInt());
                stream.writeFloat(fontFamily.length());
                stream.writeUTF(fontFamily);
            }
            int fontSize;
            // CF_SIZE is written before the sub and super flags, which is the order
            // readCharacterFormatting relies on to size them.
            if ((fontSize = StyleConstants.getFontSize(attributes)) > 0) {
                stream.writeShort(FormattingControlWord.CF_SIZE.asInt());
                stream.writeInt(fontSize);
            }
            if (attributes.isDefined(StyleConstants.Foreground)) {
                stream.writeShort(FormattingControlWord.CF_COLOR.asInt());
                stream.writeInt(StyleConstants.getForeground(attributes).getRGB());
            }
            if (attributes.isDefined(StyleConstants.Background)) {
                stream.writeShort(FormattingControlWord.CF_HIGHLIGHT.asInt());
                stream.writeInt(StyleConstants.getBackground(attributes).getRGB());
            }
            /*
            * boolean
            */
            if (StyleConstants.isBold(attributes))
                stream.writeShort(FormattingControlWord.CF_BOLD.asInt());
            if (StyleConstants.isItalic(attributes))
                stream.writeShort(FormattingControlWord.CF_ITALIC.asInt());
            if (StyleConstants.isStrikeThrough(attributes))
                stream.writeShort(FormattingControlWord.CF_STRIKE.asInt());
            if (StyleConstants.isSubscript(attributes))
                stream.writeShort(FormattingControlWord.CF_SUB.asInt());
            if (StyleConstants.isSuperscript(attributes))
                stream.writeShort(FormattingControlWord.CF_SUPER.asInt());
            if (StyleConstants.isUnderline(attributes))
                stream.writeShort(FormattingControlWord.CF_UNDERLINE.asInt());
            stream.writeShort(FormattingControlWord.END.asInt());
        }
    }

    /**
     * Run offsets are relative to start: the first run begins at 0 and each later run begins where
     * the previous one ended. Example: start 5, end 20, runs ending at 10 and 30 give 0 to 5 and 5
     * to 15.
     */
    private static void writeRunFormatting(DataOutputStream stream, List<Element> runs,
                                           List<AttributeSet> runFonts, int start, int end) throws IOException {
        int startOffset = 0;
        stream.writeShort(FormattingControlWord.RUN_DESCRIPTORS.asInt());
        stream.writeShort(runs.size());
        for (Element run : runs) {
            int endOffset = run.getEndOffset() >= end ? end - start : run.getEndOffset() - start;
            stream.writeShort(FormattingControlWord.RUN_DESCRIPTOR.asInt());
            stream.writeShort(FormattingControlWord.RUN_START.asInt());
            stream.writeFloat(startOffset);
            stream.writeShort(FormattingControlWord.RUN_END.asInt());
            stream.writeFloat(endOffset);
            stream.writeShort(FormattingControlWord.RUN_FONT.asInt());
            // Index into runFonts, which readRunDescriptors turns into the style name "c." plus
            // that index.
            stream.writeShort(runFonts.indexOf(run.getAttributes()));
            stream.writeShort(FormattingControlWord.END.asInt());
            startOffset = endOffset;
        }
    }

    /**
     * Copies the buffered script descriptors field by field in the fixed order
     * createScriptFormatting writes, without decoding the control words. A zero count writes
     * nothing, and the closing END is ignored by applyFormatting.
     */
    private static void writeScriptFormatting(DataOutput stream, ByteArrayOutputStream baosScriptDescriptor,
                                              int scriptCount) throws IOException {
        if (scriptCount > 0) {
            DataInputStream dataInputStream = null;
            try {
                final ByteArrayInputStream baisScript = new ByteArrayInputStream(baosScriptDescriptor.toByteArray());
                dataInputStream = new DataInputStream(baisScript);
                stream.writeShort(FormattingControlWord.SCRIPT_DESCRIPTORS.asInt());
                stream.writeShort(scriptCount);
                while (dataInputStream.available() > 0) {
                    stream.writeShort(dataInputStream.readShort()); // SCRIPT_DESCRIPTOR
                    stream.writeShort(dataInputStream.readShort()); // SCRIPT_START
                    stream.writeFloat(dataInputStream.readFloat()); // start
                    stream.writeShort(dataInputStream.readShort()); // SCRIPT_END
                    stream.writeFloat(dataInputStream.readFloat()); // end
                    stream.writeShort(dataInputStream.readShort()); // SCRIPT_TYPE
                    stream.writeFloat(dataInputStream.readFloat()); // type length
                    stream.writeUTF(dataInputStream.readUTF()); // type string
                    stream.writeShort(dataInputStream.readShort()); // SCRIPT_SOURCE
                    stream.writeFloat(dataInputStream.readFloat()); // source length
                    stream.writeUTF(dataInputStream.readUTF()); // source string
                    stream.writeShort(dataInputStream.readShort()); // END
                }
                stream.writeShort(FormattingControlWord.END.asInt());
            }
            finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
        }
    }
}
