package app.calendar;

import com.google.common.base.Function;

import app.vocabulary.Entry;

public final class FlagFieldMapper implements Function {
    public final boolean pickWord;
    public FlagFieldMapper(final boolean pickWord){
        this.pickWord = pickWord;
    }
    @Override
    public Object apply(final Object input){
        final Entry entry = (Entry) input;
        // true picks the word, false the definition, for every entry.
        return this.pickWord ? entry.word : entry.definition;
    }
}
