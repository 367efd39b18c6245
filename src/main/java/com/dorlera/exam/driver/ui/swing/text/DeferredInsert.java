/*
 * Holds edits to a styled Swing document that are applied later. Each edit is a subclass that
 * records its target offset and does its work in perform. compareTo orders edits from the highest
 * offset down. Applied in that order, an edit changes text only at or after its own offset, so the
 * offsets of edits still waiting stay valid. The image edit either inserts text or swaps a span
 * for one space, and it adds to a counter kept as a document property. The script edit puts a
 * script result in place of a one-character placeholder and carries that result's character styles
 * across.
 */
package com.dorlera.exam.driver.ui.swing.text;

import java.io.IOException;
import java.util.Enumeration;

import javax.annotation.Nonnull;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.lang.StringUtils;

abstract class DeferredInsert implements Comparable<DeferredInsert> {
    /**
     * Offset in the target document where the edit happens. It is the only field used for
     * ordering, equality and hashing.
     */
    final int position;
    DeferredInsert(final int position) {
        this.position = position;
    }
    @Override
    public int compareTo(final DeferredInsert o) {
        if (o.position > position) {
            return 1;
        }
        if (o.position < position) {
            return -1;
        }
        return 0;
    }
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final DeferredInsert that = (DeferredInsert) obj;
        if (position != that.position) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        return position;
    }

    @Override
    public String toString() {
        return String.format(
                "DeferredInsert{ position: %d }",
                position);
    }

    /**
     * Applies the edit to doc. BadLocationException comes from the document when the offset or
     * span lies outside its content.
     */
    abstract void perform(final DefaultStyledDocument doc) throws BadLocationException, IOException;
    public static class DeferredImageInsert extends DeferredInsert {
        /**
         * Number of characters that are replaced, starting at position, when text is empty.
         */
        private final int length;
        private final String text;
        private final AttributeSet attributes;
        public DeferredImageInsert(final int position,
                final int length,
                final String text,
                final AttributeSet attributes) {
            super(position);
            this.length = length;
            this.text = text;
            this.attributes = attributes;
        }

        @Override
        void perform(final DefaultStyledDocument doc) throws BadLocationException {
            // The property holds a running total of characters added by image edits. It is absent
            // before the first one, so null counts as 0.
            Integer nonRendered = (Integer) doc.getProperty(StyledTextConstants.IMAGE_NON_RENDERED_KEY);
            if (nonRendered == null) {
                nonRendered = 0;
            }

            // With empty or null text, length characters become one space and the total goes up by
            // 1. For example, a total of 2 and a length of 5 turn five characters into one space
            // and leave a total of 3.
            if (StringUtils.isEmpty(text)) {
                // replace the image text with a single space
                doc.replace(
                        position,
                        length,
                        " ",
                        attributes);
                doc.putProperty(
                        StyledTextConstants.IMAGE_NON_RENDERED_KEY,
                        nonRendered + " ".length());
            } else {
                // With non-empty text, the text is inserted before whatever sits at position and
                // nothing is removed. The total goes up by the text length plus one, so "alt" on a
                // total of 0 gives 4.
                doc.insertString(position, text, attributes);
                doc.putProperty(
                        StyledTextConstants.IMAGE_NON_RENDERED_KEY,
                        nonRendered + text.length() + " ".length());
            }

        }

    }

    public static class DeferredScriptInsert extends DeferredInsert {
        /**
         * When true, existing characters equal in number to the result are overwritten with one
         * attribute set. When false, the single placeholder is replaced and styles are copied
         * character by character.
         */
        private final boolean replace;
        private final String text;

        public DeferredScriptInsert(final int position, @Nonnull final String text, final boolean replace) {
            super(position);
            this.replace = replace;
            this.text = text;
        }

        /**
         * The script result is loaded into its own StyledTextDocument, and that document's plain
         * text is spliced into doc at offset. The attributes found at offset serve as the base
         * style.
         */
        private static void applyScript(
                final DefaultStyledDocument doc,
                final int offset,
                final String scriptResult,
                final boolean replace) throws BadLocationException, IOException {
            // Create the new document containing the script result.
            final AttributeSet inheritedAttrs = createScriptAttributes(doc, offset);
            final StyledTextDocument dynDocument = new StyledTextDocument(scriptResult);
            // Gives the result document's "default" style the attributes taken from the insertion
            // point.
            dynDocument.getStyle("default").addAttributes(inheritedAttrs);

            // Insert or replace the script text with the dynamic text.
            final String newText = dynDocument.getText(0, dynDocument.getLength());
            if (replace) {
                // Overwrites newText.length() characters starting at offset. For example, "abc" at
                // offset 4 replaces offsets 4 to 6.
                doc.replace(offset, newText.length(), newText, inheritedAttrs);
            } else {
                final int newTextLen = newText.length();
                // Only the one placeholder character is removed, and the whole result goes in with
                // the inherited attributes before styles are refined below.
                doc.replace(offset, 1, newText, inheritedAttrs);
                // Copy the character styles of the new doc over to the inserted text.
                SimpleAttributeSet prevSimpleCharAtts = null;
                for (int i = 0; i < newText.length(); i++) {
                    // Both copies resolve to the inherited attributes, so any attribute the result
                    // document leaves unset falls back to the insertion point's value.
                    final SimpleAttributeSet simpleParagraphAtts = new SimpleAttributeSet(dynDocument.getParagraphElement(i).getAttributes());
                    simpleParagraphAtts.setResolveParent(inheritedAttrs);
                    final SimpleAttributeSet simpleCharAtts = new SimpleAttributeSet(dynDocument.getCharacterElement(i).getAttributes());
                    simpleCharAtts.setResolveParent(inheritedAttrs);
                    // The character set retrieved from doc may include a 'none' font family.
                    // In that case use the font family of the paragraph instead, if it has one.
                    @SuppressWarnings("rawtypes")
                    final Enumeration attributeNames = simpleCharAtts.copyAttributes().getAttributeNames();
                    while (attributeNames.hasMoreElements()) {
                        final Object attributeName = attributeNames.nextElement();
                        final Object attribute = simpleCharAtts.getAttribute(attributeName);
                        if (attributeName.equals(StyleConstants.Family) && "none".equals(attribute)) {
                             simpleCharAtts.removeAttribute(StyleConstants.Family);
                             final Object paragraphFamily = simpleParagraphAtts.getAttribute(StyleConstants.Family);
                             if (paragraphFamily != null) {
                                 simpleCharAtts.addAttribute(StyleConstants.Family, paragraphFamily);
                             }
                        }
                    }
                    // Set the attributes only where they change
                    if (i == 0 || !simpleCharAtts.equals(prevSimpleCharAtts)) {
                        doc.setCharacterAttributes(offset + i, newTextLen - i, simpleCharAtts, true);
                    }
                    prevSimpleCharAtts = simpleCharAtts;
                }
            }
        }

        /**
         * Copies every paragraph attribute found at offset, then adds the character attributes
         * that FormattingByteArrayBuilder.overwriteAttribute accepts. Because the character
         * attributes are added second, they win over paragraph attributes with the same name.
         */
        private static MutableAttributeSet createScriptAttributes(final DefaultStyledDocument doc, final int offset) {

            final MutableAttributeSet scriptAttributes = new SimpleAttributeSet();
            final AttributeSet characterAttributes = doc.getCharacterElement(offset).getAttributes();
            final AttributeSet paragraphAttributes = doc.getParagraphElement(offset).getAttributes();

            @SuppressWarnings("rawtypes")
            Enumeration names = paragraphAttributes.getAttributeNames();
            while (names.hasMoreElements()) {
                final Object name = names.nextElement();
                scriptAttributes.addAttribute(name, paragraphAttributes.getAttribute(name));
            }

            names = characterAttributes.getAttributeNames();
            while (names.hasMoreElements()) {
                final Object name = names.nextElement();
                if(FormattingByteArrayBuilder.overwriteAttribute(name)) {
                    scriptAttributes.addAttribute(name, characterAttributes.getAttribute(name));
                }
            }
            return scriptAttributes;
        }

        @Override
        void perform(final DefaultStyledDocument doc) throws BadLocationException, IOException {
            if (StringUtils.isNotEmpty(text)) {
                applyScript(doc, position, text, replace);
            } else {
                //  no script result: remove the placeholder character
                doc.remove(position, 1);
            }
        }
    }
}
