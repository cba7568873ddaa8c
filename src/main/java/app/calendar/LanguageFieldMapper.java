package app.calendar;

import com.google.common.base.Function;

import app.vocabulary.Dictionary;
import app.vocabulary.Entry;

/**
 Returns language entry representation
 */
public final class LanguageFieldMapper implements Function {
  /** Settings */
    public final Dictionary settings;

  /**
   Constructor.
   @param settings Settings
   */
    public LanguageFieldMapper(final Dictionary settings){
        this.settings = settings;
    }

  /**
   Transform entry.
   */
    @Override
    public Object apply(final Object input){
        final Entry entry = (Entry) input;
        // Asian locales use the translation, others the word; a null settings.locale counts as
        // non-Asian, giving the word.
        return LocaleUtils.isAsianLocale(settings.locale) ?
                entry.getTranslation() :
                entry.word;
    }
}
