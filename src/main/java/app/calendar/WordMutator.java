/*
 * Declares a single call that maps a locale and a text to new text.
 */
package app.calendar;

import java.util.Locale;

/**
 * Makes a plausible misspelling of a word for the given locale.
 */
public interface WordMutator {
    String mutate(Locale locale, String text);
}
