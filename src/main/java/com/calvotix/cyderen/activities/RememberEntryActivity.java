/*
 * Runs a recall exercise. The user tries to remember the entry, may sketch on a DrawView, reveals
 * the answer and grades themselves. Revealing sets the task's remembered flag and shows the
 * correct/incorrect buttons. A grade updates the entry's counts and state, saves it, logs
 * analytics and finishes. In exam mode, tapping the card with an empty canvas before revealing
 * counts as a failure.
 */
package com.calvotix.cyderen.activities;

import android.view.View;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;
import com.calvotix.cyderen.views.DrawView;

import app.analytics.core.Analytics;
import app.calendar.Speech;
import app.calendar.Teacher;
import app.vocabulary.exercise.RememberWordTask;

public class RememberEntryActivity extends ExerciseActivity {
	public DrawView drawView;

	@Override
	public void setupVariants() {
		findViewById(R.id.showEntryButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reveal: binds the usages, updates the card, hides the hint and the show
						// button, and shows the grading buttons.
						bindUsagesPlain();
						updateLearningCard();
						reloadUsages();
						findViewById(R.id.rememberHint).setVisibility(
								View.GONE);
						findViewById(R.id.showEntryButton).setVisibility(
								View.GONE);
						findViewById(R.id.correctIncorrectButtons)
								.setVisibility(View.VISIBLE);
						// Drawing is disabled after the reveal, and animateAlpha is called from
						// 1.0 to 0.3.
						drawView.disabled = true;
						drawView.animateAlpha(1.0F, 0.3F);
						((RememberWordTask) exercise).remembered = true;
					}
				});
		View.OnClickListener answerListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons; identity with correctButton decides the grade.
				boolean correct = v == findViewById(R.id.correctButton);
				RememberWordTask task = (RememberWordTask) exercise;
				if (correct)
					task.entry.incrementCorrectCount();
				else
					task.entry.decrementCorrectCount();
				// The state is updated before updateEntry, so the saved row holds the new counts
				// and state.
				Teacher.updateEntryState(task.entry, correct);
				dbHelper.updateEntry(exercise.entry);
				analyticsParams.put("Correct", correct ? "Yes" : "No");
				Analytics.logEvent("Finish exercise",
						analyticsParams);
				if (correct) {
					// Only a correct answer adds one to the learned statistics.
					dbHelper.addLearnedToStatistics(1);
				}
				finishAfterSpeech();
			}
		};
		findViewById(R.id.correctButton).setOnClickListener(answerListener);
		findViewById(R.id.incorrectButton).setOnClickListener(answerListener);
		drawView = (DrawView) findViewById(R.id.drawView);
		drawView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.rememberHint).setVisibility(View.GONE);
			}
		});
		cardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap with a drawing present only clears it. An empty-canvas tap before reveal,
				// in exam mode, counts as a failure and ends the exercise.
				if (!drawView.path.isEmpty()) {
					// first tap clears the drawing
					drawView.path.reset();
					drawView.invalidate();
					if (!((RememberWordTask) exercise).remembered) {
						findViewById(R.id.rememberHint).setVisibility(
								View.VISIBLE);
					}
				} else {
					if (exercise.exam
							&& !((RememberWordTask) exercise).remembered) {
						// The failure is saved on currentCard. In reverse mode with autoSpeak, the
						// word is spoken if its locale is available.
						Teacher.updateEntryState(currentCard, false);
						dbHelper.updateEntry(currentCard);
						if (CyderenApplication.autoSpeak && exercise.reverse) {
							if (RememberEntryActivity.this.dictionary.locale != null) {
								if (Speech.isLanguageAvailable(dictionary.locale))
									Speech.speak(RememberEntryActivity.this.dictionary.locale,
											exercise.entry.word);
							}
						}
						finishAfterSpeech();
					}
				}
			}
		});
		// If the task was already revealed, simulating the click repeats every reveal step.
		if (((RememberWordTask) exercise).remembered) {
			findViewById(R.id.showEntryButton).performClick();
		}
	}

	@Override
	public void disableCard() {
		super.disableCard();
		// Disabling the buttons and the card layout means no further reveal or grade can be
		// entered.
		findViewById(R.id.showEntryButton).setEnabled(false);
		findViewById(R.id.correctButton).setEnabled(false);
		findViewById(R.id.incorrectButton).setEnabled(false);
		findViewById(R.id.cardLinearLayout).setEnabled(false);
	}

	@Override
	public void setLayout() {
		setContentView(R.layout.remember_entry);
	}
}
