/*
 * Holds what every exercise shares: a non-null entry, direction, transcription and exam flags, and
 * a title that each subclass supplies.
 */
package app.vocabulary.exercise;

import app.vocabulary.Entry;

import java.io.Serializable;

public abstract class Task implements Serializable {
    public Entry entry;

    public boolean reverse;

    public boolean useTranscription;
    public boolean exam;

    public abstract String getTitle();

    public Task(Entry entry, boolean reverse, boolean useTranscription, boolean exam) {
        // Because of this check, every subclass can read entry without checking it for null.
        if (entry == null) throw new IllegalArgumentException("ENTRY shouldn't be null");
        this.entry = entry;
        this.reverse = reverse;
        this.useTranscription = useTranscription;
        this.exam = exam;
    }
}
