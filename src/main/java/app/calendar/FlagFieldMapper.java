package app.calendar;

import app.vocabulary.Entry;

public final class FlagFieldMapper implements d.d.b.a.a {
    public final boolean flag;
    public FlagFieldMapper(final boolean flag){
        this.flag = flag;
    }
    @Override
    public Object a(final Object input){
        final Entry entry = (Entry) input;
        // true picks the word, false the transcription, for every entry.
        return this.flag ? entry.word : entry.transcription;
    }
}
