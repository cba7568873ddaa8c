/*
 * Wraps a LEARNING-stage entry for a recall exercise, with a remembered flag that starts false.
 */
package app.vocabulary.exercise;

import app.vocabulary.Entry;
import app.vocabulary.LearningStage;

import java.io.Serializable;

/**
 * Task for remembering word.
 */
public class RememberWordTask extends Task implements Serializable {
    public boolean remembered;

    public RememberWordTask(Entry entry, boolean reverse, boolean useTranscription, boolean exam) {
        super(entry, reverse, useTranscription, exam);

        // The base checks run first, so a null entry fails there before its stage is read.
        if (entry.stage != LearningStage.LEARNING) {
            throw new IllegalArgumentException("Should pass LEARNING entry");
        }

        remembered = false;
    }

    @Override
    public String getTitle() {
        return "Remember word";
    }
}
