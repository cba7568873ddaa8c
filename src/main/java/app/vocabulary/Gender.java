/*
 * Lists grammatical genders in singular and plural forms and maps one-letter codes to them. A type
 * of "pl" selects the plural form.
 */
package app.vocabulary;

public enum Gender {
    MALE, FEMALE, NEUTRAL,
    MALE_PLURAL, FEMALE_PLURAL, NEUTRAL_PLURAL;

    public boolean isPlural() {
        return this.equals(MALE_PLURAL) || this.equals(FEMALE_PLURAL) || this.equals(NEUTRAL_PLURAL);
    }

    /**
     * Plural inputs and any type other than "pl" return the given gender unchanged. The gender
     * must be non-null when the type is "pl".
     */
    public static Gender toPlural(Gender gender, String type) {
        if (type != null && type.equals("pl")) {
            if (gender.equals(MALE)) return MALE_PLURAL;
            if (gender.equals(FEMALE)) return FEMALE_PLURAL;
            if (gender.equals(NEUTRAL)) return NEUTRAL_PLURAL;
        }

        return gender;
    }

    /**
     * Returns null for a null or unknown code such as "x". Codes are case-sensitive, so "M" also
     * gives null.
     */
    public static Gender fromCode(String gender, String type) {
        if (gender != null) {
            if (type != null && type.equals("pl")) {
                if (gender.equals("m")) {
                    return MALE_PLURAL;
                } else if (gender.equals("f")) {
                    return FEMALE_PLURAL;
                } else if (gender.equals("n")) {
                    return NEUTRAL_PLURAL;
                }
            } else {
                if (gender.equals("m")) {
                    return MALE;
                } else if (gender.equals("f")) {
                    return FEMALE;
                } else if (gender.equals("n")) {
                    return NEUTRAL;
                }
            }
        }
        return null;
    }
}
