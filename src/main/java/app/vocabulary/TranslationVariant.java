/*
 * Holds one translation candidate, with its word, definition, transcription, gender and usage
 * examples, and formats all of these in toString.
 */
package app.vocabulary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslationVariant {
    public String word;
    public String definition;
    public String transcription;
    public Gender gender;

    /**
     * Starts empty rather than null, so callers can add usages without a null check.
     */
    public List<String> usages = new ArrayList<>();

    public TranslationVariant() {
    }

    public TranslationVariant(String word, String definition, String transcription, Gender gender) {
        this.word = word;
        this.gender = gender;
        this.definition = definition;
        this.transcription = transcription;
    }

    public List<String> getUsages() {
        // Returns a read-only view, and later changes to the usages field still show through it.
        return Collections.unmodifiableList(usages);
    }

    @Override
    public String toString() {
        return "TranslationVariant{" +
                "word='" + word + '\'' +
                ", definition='" + definition + '\'' +
                ", transcription='" + transcription + '\'' +
                ", gender=" + gender +
                ", usages=" + usages +
                '}';
    }
}
