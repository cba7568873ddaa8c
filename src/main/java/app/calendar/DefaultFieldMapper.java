/*
 * Maps an Entry to its word field; any other input type fails the cast with ClassCastException.
 */
package app.calendar;

import com.google.common.base.Function;

import app.vocabulary.Entry;

/** Returns word */
public final class DefaultFieldMapper implements Function {
    public DefaultFieldMapper(){}
    @Override
    public Object apply(final Object input){
      return ((Entry) input).word;
    }
}
