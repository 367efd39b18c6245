/*
 * Parses style-like attribute text. getValues splits one "name:value,value" string and returns the
 * trimmed values, which parseFloats and parseInts turn into numbers. parseAttributes splits a
 * semicolon list into a map keyed by each entry's name.
 */
package vue.exam.driver.ui.swing.text;

import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeParser
{
    private AttributeParser(){ }
    
    public static String[] getValues(String attribute)
    {
        Validator.notEmpty("attribute", attribute);
        
        String[] attributes = attribute.split(":");
        // Exactly one colon is allowed. Text with a second ':' or nothing after the colon, such as
        // "a:", is rejected.
        if(attributes.length != 2)
            throw new IllegalArgumentException(String.
                format("Invalid attribute format [%s]", attribute));

        String[] values = attributes[1].split(",");
        // Reached when the part after the colon holds only commas, since split drops trailing
        // empty strings; "w:1, 2" instead gives {"1","2"}.
        if(values.length == 0)
            throw new IllegalArgumentException(String.format("No values specified [%s]", attribute));
                    
        //strip whitespaces
        for(int i=0; i<values.length; i++) {
            values[i] = values[i].trim();
        }
        
        return values;
    }
    
    /**
     * Parses semicolon-separated "name:value" entries into a map from each
     * entry's name to the whole trimmed entry.
     */
    public static Map<String,String> parseAttributes(String attributeString) {
        Validator.notEmpty("attributeString", attributeString);

        //strip trailing and leading whitespace
        String attributes = attributeString.trim();

        int lastSemicolon = attributes.lastIndexOf(";");
        if(lastSemicolon != attributes.length()) {
            lastSemicolon = attributes.length();
        } else {
            lastSemicolon -= 1;
        }

        attributes = attributes.substring(0, lastSemicolon);
        
        // split drops trailing empty strings, so "a:1; b:2;" yields two entries. An empty entry
        // elsewhere, as in "a:1;;b:2", has no colon and throws.
        String[] entries = attributes.split(";");   
        Map<String, String> result = new HashMap<String,String>(entries.length);

        for(String entry : entries) {
            //every entry needs a name:value separator
            if(entry.indexOf(':') == -1) {
                throw new IllegalArgumentException(String.format("Invalid format of input: [%s]", attributes));
            }
            // Name and entry are both trimmed, so " b:2" maps "b" to "b:2"; a repeated name keeps
            // its last entry.
            result.put(entry.substring(0, entry.indexOf(':')).trim(), entry.trim());
        }

        return result;
    }

    public static List<Float> parseFloats(String attribute)
    {
        String[] values = getValues(attribute);

        List<Float> floats = new ArrayList<Float>(values.length);
        for(String stringValue : values)
        {
            // A non-numeric value makes the Float constructor throw NumberFormatException.
            floats.add(new Float(stringValue.trim()));
        }
        return floats;
    }

    public static List<Integer> parseInts(String attribute)
    {
        String[] values = getValues(attribute);
        List<Integer> ints = new ArrayList<Integer>(values.length);
        for(String value : values)
        {
            ints.add(new Integer(value.trim()));
        }
        return ints;
    }
}
