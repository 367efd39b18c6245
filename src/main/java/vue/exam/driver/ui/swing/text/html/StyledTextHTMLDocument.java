package vue.exam.driver.ui.swing.text.html;

import com.dorlera.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public final class StyledTextHTMLDocument extends HTMLDocument {

    /**
     * A custom HTML Tag to handle dynamic script text
     */
    public static final HTML.Tag SCRIPT_TAG = new HTML.UnknownTag("dyn");
    public static final HTML.Tag MATH_TAG = new HTML.UnknownTag("math");
    private static final String DECLARED_END = "</" + SCRIPT_TAG.toString() + ">";
    private static final String DECLARED_SCRIPT_CLOSE = "";
    private static final String DECLARED_SCRIPT_OPEN = "";
    private static final String DECLARED_START = "<" + SCRIPT_TAG.toString() + ".*?>";
    private static final String INTERPOLATION_END = "\\}";
    private static final String INTERPOLATION_END_REPLACEMENT = "</" + SCRIPT_TAG.toString() + ">";
    private static final String INTERPOLATION_SCRIPT_CLOSE = "";
    private static final String INTERPOLATION_SCRIPT_OPEN = "return system.";
    private static final String INTERPOLATION_START = "\\$\\{";
    private static final String INTERPOLATION_START_REPLACEMENT = "<" + SCRIPT_TAG.toString() + ">";
    private static final String SUBSTITUTION_END = "}";
    private static final String SUBSTITUTION_START = "{";
    private final Map<String, String> scripts = new HashMap<>();
    private final Map<String, String> mathExpressions = new HashMap<>();
    /**
     * Matches only a math tag with something after its name, up to the first "</math>", across
     * lines; a bare "<math>" is left alone.
     */
    private static final Pattern MATH_EXPRESSION_PATTERN = Pattern.compile("[<]math[^>]+?[>].*?[<][/]math[>]", Pattern.DOTALL);
    private static final long serialVersionUID = -759208128817130353L;

    public StyledTextHTMLDocument(final String html) throws BadLocationException, IOException {
        //support i18n
        getDocumentProperties().put("i18n", Boolean.TRUE);
        //parse the raw html first, handling any scripting language features
        final Reader reader = new StringReader(preparse(html));
        EditorKit editorKit = new HTMLEditorKit();
        // preparse has already filled scripts and mathExpressions, which the reader's tag actions
        // look up during this read.
        editorKit.read(reader, this, 0);
    }

    private void deTabScripts() {
        if (scripts.isEmpty()) {
            return;
        }

        final String h_tab = "&#09;";
        final String tab = "\t";

        // Only the values of existing keys are replaced, so the key set does not change while it
        // is iterated.
        final Set<String> keys = scripts.keySet();
        for (String key : keys) {

            String script = scripts.get(key);
            // A tab written as "&#09;" inside a script becomes a real tab character.
            script = script.replaceAll(h_tab, tab);
            scripts.put(key, script);
        }
    }

    @Override
    public HTMLEditorKit.ParserCallback getReader(int pos) {
        // Returning this reader is what makes read() apply the dyn and math tag actions.
        return new StyledTextHTMLReader(pos);

    }

    /**
     * Order matters. Math blocks are lifted out first so their content is not scanned for scripts.
     * Declared dyn tags are scanned before "${...}", so the dyn tags made from interpolations are
     * not captured a second time. Blanks are padded after both passes, so gaps between generated
     * tags are kept as well.
     */
    private String preparse(String html) {

        String parsed = preparseMath(html);
        parsed = preparseSymbols(parsed, DECLARED_START, DECLARED_END, DECLARED_SCRIPT_OPEN, DECLARED_SCRIPT_CLOSE, null, null);
        parsed = preparseSymbols(parsed, INTERPOLATION_START, INTERPOLATION_END, INTERPOLATION_SCRIPT_OPEN, INTERPOLATION_SCRIPT_CLOSE, INTERPOLATION_START_REPLACEMENT, INTERPOLATION_END_REPLACEMENT);
        parsed = replaceBlanksBetweenScriptsWithNBSP(parsed);
        deTabScripts();

        return parsed;
    }

    private String preparseMath(String html) {
        Matcher m = MATH_EXPRESSION_PATTERN.matcher(html);
        int index = 0;
        StringBuilder parsed = new StringBuilder();
        while (m.find()) {
            // The index is the count before the put, so blocks get 0, 1, 2... in order, and
            // repeated blocks get separate entries.
            String substitution = "<math index=\"" + mathExpressions.size() + "\"/>";
            mathExpressions.put(String.valueOf(mathExpressions.size()), m.group());
            parsed.append(html.substring(index, m.start()));
            parsed.append(substitution);
            index = m.end();
        }
        parsed.append(html.substring(index, html.length()));
        return parsed.toString();
    }

    /**
     * Scrapes the html for 'symbols' bounded by start and end references, adding them to the scripts HashMap.<br/>
     * The source html is then parsed and returned as a string after the script references have been
     * applied.
     *
     * @param html the original source
     * @return the parsed source, having extracted and added any script references to the scripts HashMap
     */
    private String preparseSymbols(String html, String symbolOpen, String symbolClose, String scriptOpen, String scriptClose, String symbolOpenReplacement, String symbolCloseReplacement) {
        // The open and close arguments are regex fragments. The lazy body stops at the first close
        // match, so an interpolation body cannot contain "}".
        Pattern p = Pattern.compile("(" + symbolOpen + ")(.*?)(" + symbolClose + ")", Pattern.DOTALL);
        Matcher m = p.matcher(html);
        int index = 0;
        StringBuilder parsed = new StringBuilder();
        while (m.find()) {
            // Keys are "{0}", "{1}", ... and keep counting across both passes, so every
            // placeholder is unique.
            String substitution = SUBSTITUTION_START + scripts.size() + SUBSTITUTION_END;
            // For interpolation the prefix is added, so "${name}" is stored as "return
            // system.name" and written as "<dyn>{n}</dyn>".
            scripts.put(substitution, scriptOpen + m.group(2) + scriptClose);
            parsed.append(html.substring(index, m.start()));
            // A null replacement keeps the matched delimiter as written, so a declared tag keeps
            // its attributes.
            parsed.append(null == symbolOpenReplacement ? m.group(1) : symbolOpenReplacement);
            parsed.append(substitution);
            parsed.append(null == symbolCloseReplacement ? m.group(3) : symbolCloseReplacement);
            index = m.end();
        }
        parsed.append(html.substring(index, html.length()));
        return parsed.toString();
    }

    private static String replaceBlanksBetweenScriptsWithNBSP(String html) {
        // Only whitespace lying wholly between a closing dyn tag and the next opening one is
        // touched.
        final String regex = "(" + DECLARED_END + ")(\\s+)(" + DECLARED_START + ")";
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        Matcher m = p.matcher(html);
        int index = 0;
        StringBuilder parsed = new StringBuilder();
        final String nbsp = "&nbsp;";

        while (m.find()) {
            String spaces = m.group(2);
            // Each blank character becomes one "&nbsp;" and each tab becomes "&#09;", so "\n\t "
            // turns into "&nbsp;&#09;&nbsp;" and the gap is not collapsed by parsing.
            String replaced = spaces.replaceAll("[ \\n\\x0B\\f\\r]", nbsp);
            replaced = replaced.replaceAll("\\t", "&#09;");
            parsed.append(html.substring(index, m.start()));
            parsed.append(m.group(1));
            parsed.append(replaced);
            parsed.append(m.group(3));
            index = m.end();
        }
        parsed.append(html.substring(index, html.length()));
        return parsed.toString();
    }

    private final class StyledTextHTMLReader extends HTMLDocument.HTMLReader {

        private DefaultStyledDocument.ElementSpec lastElement;
        private MutableAttributeSet scriptAttributes = new SimpleAttributeSet();
        private MutableAttributeSet mathAttributes = new SimpleAttributeSet();

        StyledTextHTMLReader(int offset) {
            super(offset);
            registerTag(SCRIPT_TAG, new StyledTextHTMLReader.ScriptTagAction());
            registerTag(MATH_TAG, new StyledTextHTMLReader.MathTagAction());
        }

        private final class MathTagAction extends HTMLDocument.HTMLReader.TagAction {

            @Override
            public void end(HTML.Tag tag) {
                String index = (String) mathAttributes.getAttribute("index");
                // The index attribute written by preparseMath selects the stored block.
                mathAttributes.addAttribute("math_expression", mathExpressions.get(index));
                addSpecialElement(tag, mathAttributes);
                // A fresh set, so the next math tag does not inherit these attributes.
                mathAttributes = new SimpleAttributeSet();
            }

            @Override
            public void start(HTML.Tag tag, MutableAttributeSet attributes) {
                mathAttributes.addAttributes(attributes);
            }

        }

        /**
         * An inner class that handles the start/end tag events for a custom dynamic script tag, wrapping the
         * ambedded script source written within said tag.
         */
        private final class ScriptTagAction extends HTMLDocument.HTMLReader.TagAction {

            /**
             * Attempts to create a custom script attribute out of the associated script source.<br/>
             * If the source was (trimmed) empty, or doesn't reference a script bounded by '{' 'and' '}' then
             * then no attribute is added.<br/>
             *
             * @param source the StringBuffer containing contents of the embedded script tag as summed from it open and closing elements
             */
            private void createScriptAttribute(StringBuffer source) {
                if (StringUtil.isEmpty(source.toString())) {
                    return;
                }

                // Only text exactly equal to a placeholder key gets script_src; otherwise the
                // element is still added without it.
                if (scripts.containsKey(source.toString())) {
                    Object attribute = scripts.get(source.toString());
                    scriptAttributes.addAttribute("script_src", attribute);
                    return;
                }
            }

            /**
             * The script source is embedded along with the start and end elements
             */
            private StringBuffer createScriptSource() {
                List<DefaultStyledDocument.ElementSpec> elements = getNextElements();

                StringBuffer source = new StringBuffer();
                // This iterates a copy because elements is shrunk inside the loop.
                for (DefaultStyledDocument.ElementSpec element : new LinkedList<ElementSpec>(elements)) {
                    if (isValid(element)) {
                        // Each piece is trimmed, so " {0} " still matches the key "{0}".
                        source.append(new String(element.getArray()).trim());
                    } else {
                        // Blank specs leave the list, so it ends up holding only the specs whose
                        // text made up the source; those are removed from parseBuffer below, and
                        // the blank ones stay.
                        elements.remove(element);
                    }
                }
                //remove the elements that we just deemed uselss
                parseBuffer.removeAll(elements);
                return source;
            }

            @Override
            /**
             * The script tag (as opposed to any of its sub elements) will be closing at this point
             * with all of the script source (if any... but surely its intended!) between us and the opening
             * script tag.<br/>
             * The attribute has a simple name (which happens to be non-valid html/css reference), called
             * script_src.<br/>
             * @param tag the current Dynamic Script tag, which is closing at his point.
             */
            public void end(HTML.Tag tag) {
                // This acts only once the collected attributes carry ENDTAG "true"; until then,
                // start() keeps accumulating attributes.
                if (scriptAttributes.containsAttribute(HTML.Attribute.ENDTAG, "true")) {
                    StringBuffer source = createScriptSource();
                    createScriptAttribute(source);
                    addSpecialElement(tag, scriptAttributes);
                    //now reset the attributes
                    scriptAttributes = new SimpleAttributeSet();
                }
            }

            /**
             * The script source is embedded along with the <code>start</code> and  <code>end</code> script tags.<br/>
             * This method will return (as is) all those elements bounded by, but not including, the last
             * element parsed (lastElement) to now.
             * @return all those elements written after (but not including) the lastElement (script start tag), up to the
             * present moment (presumably... the script end tag)
             */
            private List<ElementSpec> getNextElements() {
                //offset by 1 because we don't care about the start tag
                int offset = parseBuffer.indexOf(lastElement) + 1;
                // If lastElement is not in the buffer, indexOf gives -1, the offset becomes 0 and
                // the whole buffer is taken.
                int end = parseBuffer.size();

                // This is a copy because parseBuffer is changed later, and a subList view would
                // not survive that.
                return new LinkedList<ElementSpec>(parseBuffer.subList(offset, end));
            }

            /**
             * Specs without a character array, and whitespace-only text, count as invalid.
             */
            private boolean isValid(DefaultStyledDocument.ElementSpec element) {
                return element.getArray() != null && !"".equals(new String(element.getArray()).trim());
            }

            @Override
            public void start(HTML.Tag tag, MutableAttributeSet attributes) {
                scriptAttributes.addAttributes(attributes);
                if (!scriptAttributes.containsAttribute(HTML.Attribute.ENDTAG, "true")) {
                    // Records the last buffered spec for a non-closing tag; getNextElements takes
                    // everything after it as script text.
                    lastElement = parseBuffer.get(parseBuffer.size() - 1);
                }
            }
        }
    }
}
