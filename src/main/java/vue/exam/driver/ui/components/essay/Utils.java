/*
 * Helpers for math markup in essay text. One checks whether a Swing attribute set names the math
 * style attribute; the other wraps two MathML strings in the custom tag.
 */
package vue.exam.driver.ui.components.essay;

import java.util.Enumeration;

import javax.swing.text.AttributeSet;

public final class Utils
{
    public static final String PEARSON_MATH_ML_TAG = "PearsonMathML";

    static final String PEARSON_MATH_ML_STYLE_ATTRIBUTE = "pearson-math-ml";

    private Utils() { /* NOOP */ }
    
    static boolean hasMathMLStyleAttribute(AttributeSet attributes)
    {
        boolean hasAttribute = false;
        Enumeration <?> enumerator = attributes.getAttributeNames(); 
        while (enumerator.hasMoreElements())
        {
            Object attributeName = enumerator.nextElement();
            if (attributeName.equals(PEARSON_MATH_ML_STYLE_ATTRIBUTE)) 
            {
                hasAttribute = true;
                break;
            }
        }
        return hasAttribute;
    }
    
    static String createPearsonMathML(String presentationMathML, String contentMathML)
    {
        StringBuilder builder = new StringBuilder();
        // Content markup is written before presentation markup, the reverse of the parameter
        // order, and both are inserted as given.
        builder.append("<")
               .append(PEARSON_MATH_ML_TAG)
               .append(">")
               .append(contentMathML)
               .append(presentationMathML)
               .append("</")
               .append(PEARSON_MATH_ML_TAG)
               .append(">");
        return builder.toString();
    }
}
