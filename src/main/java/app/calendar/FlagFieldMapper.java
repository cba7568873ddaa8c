package app.calendar;

import com.google.common.base.Function;

import app.vocabulary.Entry;

public final class FlagFieldMapper implements Function {
    public final boolean flag;
    public FlagFieldMapper(final boolean flag){
        this.flag = flag;
    }
    @Override
    public Object apply(final Object input){
        final Entry entry = (Entry) input;
        // true picks the word, false the transcription, for every entry.
        return this.flag ? entry.word : entry.transcription;
    }
}
