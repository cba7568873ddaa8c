/*
 * Exercise screen that introduces one entry. setupVariants binds usages and the card, then gives
 * two buttons the job of recording an IntroduceTask answer, saving the entry and finishing after
 * speech. disableCard also disables both buttons.
 */
package com.calvotix.cyderen.activities;

import android.view.View;

import com.calvotix.cyderen.R;

import app.analytics.core.Analytics;
import app.vocabulary.exercise.IntroduceTask;

public class IntroduceEntryActivity extends ExerciseActivity {

    @Override
    public void setupVariants() {
        bindUsagesPlain();
        updateLearningCard();
        reloadUsages();

        findViewById(R.id.nextEntryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IntroduceTask) exercise).applyAnswer(false);
                // The entry is saved right after the answer is applied, so its changes persist
                // before the screen finishes.
                dbHelper.updateEntry(exercise.entry);
                finishAfterSpeech();
            }
        });
        findViewById(R.id.skipEntryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IntroduceTask) exercise).applyAnswer(true);
                dbHelper.updateEntry(exercise.entry);
                // Only the skip path marks Skipped and logs Finish exercise here.
                analyticsParams.put("Skipped", "Yes");
                Analytics.logEvent("Finish exercise", analyticsParams);
                finishAfterSpeech();
            }
        });
    }

    @Override
    public void disableCard() {
        super.disableCard();
        // Disabling both buttons stops a second answer from being applied to the same entry.
        findViewById(R.id.nextEntryButton).setEnabled(false);
        findViewById(R.id.skipEntryButton).setEnabled(false);
    }

    @Override
    public void setLayout() {
        setContentView(R.layout.introduce_entry);
    }

}
