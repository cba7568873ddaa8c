package app.calendar;

/**
 * The word mutator the application keeps in CyderenApplication.wordMutator.
 */
public interface TranslationProvider extends WordMutator {
}
