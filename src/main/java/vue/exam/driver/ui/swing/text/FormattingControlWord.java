/*
 * Decodes a binary stream of formatting control words into readable text. Each enum constant pairs
 * a 16-bit code with the rule for reading the value that follows that code in the stream.
 * Constants that override readValue consume either a fixed-size number or a float followed by a
 * string, and the rest consume nothing. A static map built once from all constants turns a code
 * read from the stream back into its constant. dump walks a byte array code by code, looks each
 * code up, and lets the constant read its own value, which puts the next code at the right byte.
 */
package vue.exam.driver.ui.swing.text;

import com.dorlera.util.Validator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Declaration order has no effect on decoding, because lookup matches only the code passed to each
 * constructor. A new constant can therefore go anywhere, as long as its code is not already used.
 */
public enum FormattingControlWord {

    /**
     * A constant without a body keeps the default readValue, which consumes no bytes. In the
     * stream, such a code is followed directly by the next code.
     */
    ALIGN_BOTTOM((short) 735),
    ALIGN_MIDDLE((short) 745),
    ALIGN_TOP((short) 725),
    CF_BOLD((short) 25),
    /**
     * The value is four bytes read as a big-endian int and returned boxed as an Integer.
     * CF_HIGHLIGHT, CF_SIZE, HEIGHT, WIDTH, TAB_ALIGNMENT and TAB_LEADER use the same four-byte
     * int shape.
     */
    CF_COLOR((short) 55) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readInt();
        }
    },
    CF_FAMILY((short) 65),
    /**
     * Two values follow this code. The first is a four-byte float, read only to move past it and
     * then dropped. The second is a string in DataInput's modified UTF-8 form with a two-byte
     * length prefix, and only the string is returned. Without the float read, readUTF would treat
     * the float's first bytes as the string length.
     */
    CF_FONT((short) 15) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            stream.readFloat();
            return stream.readUTF();
        }
    },
    CF_HIGHLIGHT((short) 60) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readInt();
        }
    },
    CF_ITALIC((short) 30),
    CF_SIZE((short) 20) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readInt();
        }
    },
    CF_STRIKE((short) 40),
    CF_SUB((short) 50),
    CF_SUPER((short) 45),
    CF_UNDERLINE((short) 35),
    /**
     * CHARACTER_FORMAT carries no value, while CHARACTER_FORMATTING just below it carries one, so
     * the two are not interchangeable in a stream.
     */
    CHARACTER_FORMAT((short) 5),
    /**
     * Returns a Short from a two-byte payload. The DESCRIPTORS words, the INDEX and ALIGNMENT
     * words, RUN_FONT, TAB_SET and the two PARAGRAPH_FORMAT words share this shape.
     */
    CHARACTER_FORMATTING((short) 10) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    /**
     * END carries no value, so dump prints just its name, and nothing in this enum stops decoding
     * when END is seen.
     */
    END((short) 1),
    HEIGHT((short) 731) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readInt();
        }
    },
    IMAGE_ALIGNMENT((short) 740) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    IMAGE_DESCRIPTOR((short) 705),
    IMAGE_DESCRIPTORS((short) 700) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    /**
     * Every START and END word, for images, math, objects, paragraphs, runs and scripts, carries a
     * four-byte float that is returned as a Float.
     */
    IMAGE_END((short) 715) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    /**
     * Uses the same float-then-string payload as CF_FONT, and the float is discarded here too.
     */
    IMAGE_SOURCE((short) 720) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            stream.readFloat();
            return stream.readUTF();
        }
    },
    IMAGE_START((short) 710) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    /**
     * The math codes lie in the 900 range and are declared out of numeric order, which is harmless
     * because lookup goes by code.
     */
    MATH_DESCRIPTOR((short) 901),
    MATH_DESCRIPTORS((short) 900) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    MATH_EXPRESSION((short) 905) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            stream.readFloat();
            return stream.readUTF();
        }
    },
    MATH_END((short) 904) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    MATH_INDEX((short) 903) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    MATH_START((short) 902) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    OBJECT_ALIGNMENT((short) 783) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    OBJECT_DESCRIPTOR((short) 780),
    OBJECT_DESCRIPTORS((short) 781) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    OBJECT_END((short) 782) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    OBJECT_INDEX((short) 785) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    OBJECT_PAGE((short) 786) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            stream.readFloat();
            return stream.readUTF();
        }
    },
    OBJECT_START((short) 784) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PARAGRAPH_DESCRIPTOR((short) 200),
    PARAGRAPH_DESCRIPTORS((short) 205) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    PARAGRAPH_END((short) 215) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PARAGRAPH_FORMAT((short) 300) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    PARAGRAPH_FORMATTING((short) 305) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    PARAGRAPH_START((short) 210) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PF_ALIGN_CENTER((short) 320),
    PF_ALIGN_JUSTIFIED((short) 325),
    PF_ALIGN_LEFT((short) 310),
    PF_ALIGN_RIGHT((short) 315),
    PF_ALIGN_LEADING((short) 750),
    PF_ALIGN_TRAILING((short) 755),
    /**
     * Each of the paragraph indent, spacing and line spacing words carries a four-byte float.
     */
    PF_FIRST_INDENT((short) 340) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PF_LEFT_INDENT((short) 330) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PF_LINE_SPACING((short) 355) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PF_RIGHT_INDENT((short) 335) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PF_SPACE_AFTER((short) 345) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    PF_SPACE_BEFORE((short) 350) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    RUN_DESCRIPTOR((short) 100),
    RUN_DESCRIPTORS((short) 105) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    RUN_END((short) 115) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    RUN_FONT((short) 120) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    RUN_START((short) 110) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    SCRIPT_DESCRIPTOR((short) 605),
    SCRIPT_DESCRIPTORS((short) 600) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    SCRIPT_END((short) 615) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    /**
     * SCRIPT_SOURCE and SCRIPT_TYPE both read a discarded float followed by a string, like the
     * other source and page words.
     */
    SCRIPT_SOURCE((short) 620) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            stream.readFloat();
            return stream.readUTF();
        }
    },
    SCRIPT_START((short) 610) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    SCRIPT_TYPE((short) 625) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            stream.readFloat();
            return stream.readUTF();
        }
    },
    /**
     * TAB has no payload, unlike the other tab words, which each carry a value.
     */
    TAB((short) 510),
    TAB_ALIGNMENT((short) 525) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readInt();
        }
    },
    TAB_LEADER((short) 530) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readInt();
        }
    },
    TAB_POSITION((short) 520) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readFloat();
        }
    },
    TAB_SET((short) 500) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readShort();
        }
    },
    WIDTH((short) 730) {
        @Override
        public Object readValue(DataInputStream stream) throws IOException {
            Validator.notNull("stream", stream);
            return stream.readInt();
        }
    };

    /**
     * The code exactly as it appears in the stream. Every code here is positive and well below
     * Short.MAX_VALUE, so widening it to int in asInt never changes its value.
     */
    private final short controlWord;

    /**
     * Maps each code, widened to int, to its constant. The keys are Integer, so lookups must pass
     * an int, because a boxed Short key would never equal any entry.
     */
    private static final Map<Integer, FormattingControlWord> CONTROLS;

    static {
        // Filled once during class initialization, after all constants exist. If two constants
        // shared a code, put would keep the one declared later, and the earlier one could never be
        // found by code.
        CONTROLS = new HashMap<>();
        for (FormattingControlWord constant : values()) {
            CONTROLS.put(constant.asInt(), constant);
        }
    }

    private FormattingControlWord(short controlWord) {
        this.controlWord = controlWord;
    }

    /**
     * Returns the same code as asShort, widened to int. This int form is the key used in CONTROLS.
     */
    public int asInt() {
        return controlWord;
    }

    public short asShort() {
        return controlWord;
    }

    /**
     * Default behavior for constants with no payload: it consumes nothing and returns null, which
     * dump takes as the sign to print only the constant's name. Every override must read exactly
     * its payload's bytes, or each later code in the stream is read from the wrong offset.
     */
    public Object readValue(DataInputStream stream) throws IOException {
        Validator.notNull("stream", stream);
        return null;
    }

    /**
     * Returns null for any code that no constant uses. The cast to int is required, because
     * passing the short directly would box it to a Short that never equals the Integer keys, and
     * every lookup would then fail.
     */
    public static FormattingControlWord fromShort(short controlWord) {
        return CONTROLS.get((int) controlWord);
    }

    /**
     * Returns one line per control word, written as NAME or NAME: value. For example, the six
     * bytes 00 14 00 00 00 0C give code 20, which is CF_SIZE, and its int payload is 12, so the
     * line reads CF_SIZE: 12. The bytes 00 19 give CF_BOLD alone, and an empty array gives an
     * empty builder.
     */
    public static StringBuilder dump(byte[] formatting) {
        Validator.notNull("formatting", formatting);

        // Lines end with the platform line separator, so the returned text differs between
        // systems.
        String newline = System.getProperty("line.separator");
        StringBuilder dump = new StringBuilder();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(formatting));
        try {
            // For a ByteArrayInputStream, available reports exactly the number of bytes still
            // unread, so the loop ends once the whole array has been consumed.
            while (dis.available() > 0) {
                // A single leftover byte, or a payload cut short, makes a read throw EOFException.
                // That is an IOException, so it ends up wrapped below.
                final short controlWord = dis.readShort();
                final FormattingControlWord word = fromShort(controlWord);
                // The payload size of an unknown code is unknown, so nothing is skipped, and the
                // following two bytes are taken as the next code.
                if (word == null) {
                    dump.append(String.format("Word [%d] not found", controlWord)).append(newline);
                    continue;
                }

                dump.append(word.toString());
                // readValue advances the stream past this word's payload, which is what places the
                // next readShort on the following code.
                Object value = word.readValue(dis);
                // Constants without a payload return null and get only their name on the line,
                // with no colon.
                if (value != null) {
                    dump.append(": ").append(value);
                }
                dump.append(newline);
            }
        } catch (IOException ioe) {
            // The checked IOException is rethrown unchecked, with the original as its cause. The
            // builder filled so far is not returned, so callers get no partial output.
            throw new RuntimeException(ioe);
        }
        return dump;
    }

}
