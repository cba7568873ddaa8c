package app.calendar;

import com.google.common.base.Function;

import app.vocabulary.Dictionary;
import app.vocabulary.Entry;

/**
 Returns language entry representation
 */
public final class LanguageFieldMapper implements Function {
  /** Dictionary */
    public final Dictionary dictionary;

  /**
   Constructor.
   @param dictionary Dictionary
   */
    public LanguageFieldMapper(final Dictionary dictionary){
        this.dictionary = dictionary;
    }

  /**
   Transform entry.
   */
    @Override
    public Object apply(final Object input){
        final Entry entry = (Entry) input;
        // Asian locales use the transcription, others the word; a null dictionary.locale counts as
        // non-Asian, giving the word.
        return LocaleUtils.isAsianLocale(dictionary.locale) ?
                entry.getTranscription() :
                entry.word;
    }
}
