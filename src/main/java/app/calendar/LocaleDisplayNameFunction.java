/*
 * Maps a Locale to its display name in the default locale, or a null input to an empty string.
 */
package app.calendar;

import com.google.common.base.Function;

import java.util.Locale;

public final class LocaleDisplayNameFunction implements Function {
    @Override
    public Object apply(Object input) {
        Locale locale = (Locale)input;
        return locale != null ? locale.getDisplayName() : "";
    }
}
