package app.calendar;

/**
 * The word mutator the application keeps in CyderenApplication.settings.
 */
public interface TranslationProvider extends WordMutator {
}
