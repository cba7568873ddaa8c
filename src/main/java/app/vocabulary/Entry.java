/*
 * Holds one vocabulary entry with its learning progress. The correct count moves only while the
 * stage is LEARNING, transcriptions are stored bracketed, and equality and hashing rest on entryId
 * alone.
 */
package app.vocabulary;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Represents an instance of an entry.
 * Maps to a record in entries table.
 */
public class Entry implements Serializable {
    public long entryId;
    public long dictionaryId;

    public String word;
    public String definition;
    public String transcription;

    public LearningStage stage;
    public long correctCount;

    public boolean canUse;

    public void incrementCorrectCount() {
        if (stage == LearningStage.LEARNING) {
            correctCount++;
        }
    }

    public void decrementCorrectCount() {
        // The zero check keeps the count from going negative.
        if (stage == LearningStage.LEARNING && correctCount > 0) {
            correctCount--;
        }
    }

    /**
     * The stored transcription is kept wrapped in brackets, and getTranscription removes them again.
     */
    public void setTranscription(String transcription) {
        this.transcription = addBrackets(transcription);
    }

    public String getTranscription() {return stripBrackets(transcription);}

    /**
     * Null or empty input is returned as is. Otherwise only missing brackets are added, so "abc"
     * becomes "[abc]" and "[abc]" stays unchanged.
     */
    public static String addBrackets(String s) {
        if (!TextUtils.isEmpty(s)) {
            if (!s.startsWith("[")) {
                s = "[" + s;
            }
            if (!s.endsWith("]")) {
                s = s + "]";
            }
        }

        return s;
    }

    public static String stripBrackets(String s) {
        // Both brackets must be present for stripping, so "[abc" is returned unchanged.
        if (s != null && s.startsWith("[") && s.endsWith("]")) {
            return s.substring(1, s.length() - 1);
        }

        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entry entry = (Entry) o;

        return entryId == entry.entryId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, which keeps it consistent with equals, since
        // that compares only entryId.
        return (int) (entryId ^ (entryId >>> 32));
    }
}
