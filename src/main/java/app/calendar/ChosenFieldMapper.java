package app.calendar;

import com.google.common.base.Function;

import app.vocabulary.Dictionary;
import app.vocabulary.Entry;

public final class ChosenFieldMapper implements Function {
    public final Dictionary settings;

    public ChosenFieldMapper(final Dictionary settings){
        this.settings = settings;
    }

    @Override
    public Object apply(final Object input){
        final Entry entry = (Entry) input;
        // Asian locales show the translation instead of the word, the same rule as
        // LanguageFieldMapper.
        return LocaleUtils.isAsianLocale(settings.locale) ?
          entry.getTranslation() :
          entry.word;
    }
}
