package app.calendar;

import java.util.Locale;

public final class LocaleDisplayNameFunction implements d.d.b.a.a {
    @Override
    public Object a(Object input) {
        Locale locale = (Locale)input;
        // A null locale gives an empty name rather than failing.
        return locale != null ? locale.getDisplayName() : "";
    }
}
