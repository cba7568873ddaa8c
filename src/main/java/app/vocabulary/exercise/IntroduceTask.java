/*
 * Wraps an INTRODUCING-stage entry for a forward introduction and applies whether the learner
 * already knew it.
 */
package app.vocabulary.exercise;

import app.calendar.Teacher;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;

import java.io.Serializable;

public class IntroduceTask extends Task implements Serializable {
    public IntroduceTask(Entry entry) {
        super(entry, false, false, false);

        if (entry.stage != LearningStage.INTRODUCING) {
            throw new IllegalArgumentException("Should pass INTRODUCING entry");
        }
    }

    @Override
    public String getTitle() {
        return "Introduce";
    }

    public void applyAnswer(boolean remembered) {
        if (remembered) {
            // A remembered word skips learning: its count is set to 10 and it becomes LEARNED.
            // Otherwise Teacher updates the state.
            entry.correctCount = 10;
            entry.stage = LearningStage.LEARNED;
        } else {
            Teacher.updateEntryState(entry, true);
        }
    }
}
