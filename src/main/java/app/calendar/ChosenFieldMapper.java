package app.calendar;

import com.google.common.base.Function;

import app.vocabulary.Dictionary;
import app.vocabulary.Entry;

public final class ChosenFieldMapper implements Function {
    public final Dictionary dictionary;

    public ChosenFieldMapper(final Dictionary dictionary){
        this.dictionary = dictionary;
    }

    @Override
    public Object apply(final Object input){
        final Entry entry = (Entry) input;
        // Asian locales show the transcription instead of the word, the same rule as
        // LanguageFieldMapper.
        return LocaleUtils.isAsianLocale(dictionary.locale) ?
          entry.getTranscription() :
          entry.word;
    }
}
