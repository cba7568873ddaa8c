package app.calendar;

import app.vocabulary.Dictionary;
import app.vocabulary.Entry;

/**
 Returns language entry representation
 */
public final class LanguageFieldMapper implements d.d.b.a.a {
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
    public Object a(final Object input){
        final Entry entry = (Entry) input;
        // Asian locales use the translation, others the word; a null settings.locale counts as
        // non-Asian, giving the word.
        return LocaleUtils.isAsianLocale(settings.locale) ?
                entry.getTranslation() :
                entry.word;
    }
}
