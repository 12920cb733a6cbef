/*
 * Holds one value of a Security Option: its display type, its raw text (null when unset) and two
 * descriptions, the second defaulting to the first. All fields are final, set in the constructors
 * and only read afterwards. The static splitString tokenises text with StringTokenizer, which
 * drops empty tokens, so consecutive delimiters yield nothing between them.
 */
package win.any.securityoptions;

import java.util.StringTokenizer;

/**
* A single value of a Security Option: its display type, the value and
* its description.
*/
public class OptionValue {

    private final int type;
    private final String value;
    private final String description;
    private final String translatedDescription;

    /**
    * Creates a value whose translated description is its description.
    * @param type The display type of the option.
    * @param value The value, or <code>null</code> when unset.
    * @param description The description of the value.
    */
    public OptionValue(int type, String value, String description) {
        // The translated description defaults to the same string, so output and log agree unless a
        // translation is passed to the four-argument constructor.
        this(type, value, description, description);
    }

    /**
    * @param type The display type of the option.
    * @param value The value, or <code>null</code> when unset.
    * @param description The description of the value.
    * @param translatedDescription The description written to the output.
    */
    public OptionValue(int type, String value, String description, String translatedDescription) {
        this.type = type;
        this.value = value;
        this.description = description;
        this.translatedDescription = translatedDescription;
    }

    /**
    * @return The display type of the option.
    */
    public int getType() {
        return type;
    }

    /**
    * @return The value, or <code>null</code> when unset.
    */
    public String getValue() {
        return value;
    }

    /**
    * @return The description of the value.
    */
    public String getDescription() {
        return description;
    }

    /**
    * @return The description written to the output.
    */
    public String getTranslatedDescription() {
        return translatedDescription;
    }

    /**
    * Splits a string into its non-empty tokens.
    * @param s The string to split.
    * @param delimiter The delimiter between tokens.
    * @return The tokens in order.
    */
    public static String[] splitString(String s, String delimiter) {
        // The delimiter string is a set of single characters, not a sequence, and empty tokens are
        // dropped. Splitting "0|Off;;1|On;" on ";" gives {"0|Off", "1|On"}, while splitting it on
        // "|;" gives four tokens. An empty string gives an empty array, and a null string throws
        // NullPointerException.
        StringTokenizer st = new StringTokenizer(s, delimiter);
        // countTokens is read before any nextToken call, so it gives the full count used to size
        // the array.
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = st.nextToken();
        }
        return tokens;
    }

    /**
    * @return The type, value and description, for the log.
    */
    public String toString() {
        // A null value prints as the word null; type 3, value 5 and description Low give [3] 5
        // (Low).
        return "[" + type + "] " + value + " (" + description + ")";
    }
}
