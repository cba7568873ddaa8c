package app.calendar;

import app.vocabulary.Entry;

/** Returns word */
public final class DefaultFieldMapper implements d.d.b.a.a {
    public DefaultFieldMapper(){}
    @Override
    public Object a(final Object input){
      // Always the word, whatever the locale; input must be an Entry.
      return ((Entry) input).word;
    }
}
