/*
 * Runs a spelling exercise: the masked answer is shown and its letters are laid out as buttons in
 * a grid sized from the letter count. Each tap is checked against the next hidden position of the
 * answer. A hit reveals it and hides the button, while a miss disables every button with that
 * letter until the next hit and clears showHints. The exercise ends when every letter is placed or
 * on the first miss in exam mode, and then updates the entry's score and state, the database,
 * statistics and analytics. Progress lives in the ComposeTask fields revealed, showHints, placed
 * and available, so a rebuilt grid restores the same state.
 */
package com.calvotix.cyderen.activities;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.analytics.core.Analytics;
import app.calendar.LocaleUtils;
import app.calendar.Speech;
import app.calendar.Teacher;
import app.vocabulary.exercise.ComposeTask;

import java.util.Collections;
import java.util.List;

public class ComposeEntryActivity extends ExerciseActivity {
	
	public static final int defaultIndex = 0;
	
	/**
	 * Visible letter buttons still to place; the exercise ends when it reaches zero.
	 */
	public int remainingLetters;
	
	public ViewGroup lettersLayout;

	@Override
	public void setupVariants() {
		definitionTextView.setText(((ComposeTask)exercise).getMaskedText());
		lettersLayout = (ViewGroup)findViewById(R.id.lettersLayout);

        List<String> letters = Collections.unmodifiableList(((ComposeTask)exercise).letters);
        // Worked example for 10 letters: optimalSize is ceil(sqrt 10) = 4. In portrait, 4 * sqrt
        // 1.5 = 4.9 gives 4 columns and 3 rows. In landscape, 4 * sqrt 6 = 9.8 gives 9 columns and
        // 2 rows, and the loop below trims that to 5 columns.
        int optimalSize = (int)Math.ceil(Math.sqrt(letters.size()));
		int ncolumns;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ncolumns = (int)(optimalSize*Math.sqrt(6));
		} else {
			ncolumns = (int)(optimalSize*Math.sqrt(1.5));
		}

		int nrows = (int)Math.ceil(letters.size()*1./ncolumns);

		// Removes columns while one fewer would still hold every letter in the same number of
		// rows, spreading letters evenly across rows.
		while ((ncolumns-1)*nrows >= letters.size()) {
			ncolumns--;
		}

		// Starts at the total and drops by one for each letter already placed while the grid is
		// built.
		remainingLetters = letters.size();
		
		for (int i=0, k=0; i < nrows && k < letters.size(); ++i) {
			LinearLayout row = new LinearLayout(this);
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					0, 1));
			lettersLayout.addView(row);
			
			TypedValue textAppearance = new TypedValue();
			
			// The resolved attribute's data is used as the text appearance style of each button.
			getTheme().resolveAttribute(R.attr.textAppearanceComposeEntry, textAppearance, true);
			
			for (int j=0; j < ncolumns && k < letters.size(); ++j, ++k) {
				Button letter = new Button(this);
				// The tag is index k into letters, placed and available.
				letter.setTag(k);
				letter.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				letter.setTextAppearance(this,
						textAppearance.data);
				letter.setText(letters.get(k));
				
				letter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String text = ((Button)v).getText().toString();
						
						ComposeTask task = (ComposeTask)exercise;
						String maskedText = task.getMaskedText();

						// Move to the next hidden letter
						while (task.revealed < maskedText.length() && maskedText.charAt(task.revealed) != '_') {
							task.revealed++;
						}

						boolean guessed;
						if (task.revealed < maskedText.length()) {
							// The answer is the field the mask hides. It is lowercased and
							// stripped of U+0307 so the comparison is letter by letter; in Java,
							// lowercasing "İ" outside a Turkish locale gives "i" plus U+0307,
							// which this reduces to "i".
							String answer = task.reverse ? (task.useTranscription ? task.entry.getTranscription() : task.entry.word) : task.entry.definition;
							guessed = String.valueOf(answer.toLowerCase().replace("\u0307", "").charAt(task.revealed)).equals(text);
							if (guessed) {
								task.revealed++;
							} else {
								// Any miss clears showHints, which later decides whether the entry
								// counts as learned.
								task.showHints = false;
							}
						} else {
							// With no hidden position left, a tap counts as a miss.
							guessed = false;
						}

						if (guessed) {
							// Hiding the button and clearing its placed flag keeps it hidden and
							// out of remainingLetters when the grid is rebuilt.
							v.setVisibility(View.INVISIBLE);
							((ComposeTask)exercise).placed[(Integer)v.getTag()] = false;
							remainingLetters--;
							
							// An empty target re-enables every button, lifting the lock from
							// earlier misses.
							setButtonsEnabledFor("");
							definitionTextView.setText(((ComposeTask)exercise).getMaskedText());
						} else {
							// Disables every button showing the missed letter, duplicates
							// included, until the next correct guess.
							setButtonsEnabledFor(text);
						}
						
						// Ends when every letter is placed, or on the first miss in exam
						// mode.
						if (remainingLetters == 0 || (!guessed && exercise.exam)) {
                            // showHints still true means no miss happened, so the correct count
                            // rises and one learned item is added to the statistics; otherwise the
                            // count falls.
                            if (((ComposeTask) exercise).showHints) {
                                exercise.entry.incrementCorrectCount();
                            } else {
                                exercise.entry.decrementCorrectCount();
                            }
                            Teacher.updateEntryState(exercise.entry, ((ComposeTask) exercise).showHints);
                            dbHelper.updateEntry(exercise.entry);

                            analyticsParams.put("Correct", ((ComposeTask) exercise).showHints ? "Yes" : "No");
                            Analytics.logEvent("Finish exercise", analyticsParams);

                            if (((ComposeTask) exercise).showHints) {
                                dbHelper.addLearnedToStatistics(1);
                            }
                            // Speaks only when the last tap was correct, not when exam mode ends
                            // on a miss.
                            if (CyderenApplication.autoSpeak && guessed) {
                                if (dictionary.locale != null && Speech.isLanguageAvailable(dictionary.locale)) {
                                    Speech.speak(dictionary.locale, exercise.entry.word);
                                }
                            }
                            finishAfterSpeech();
						}
					}
				});
				
				// Restores each button's enabled and placed state from the task.
				letter.setEnabled(((ComposeTask)exercise).available[k]);
				if (!((ComposeTask)exercise).placed[k]) {
					letter.setVisibility(View.INVISIBLE);
					remainingLetters--;
				}
				row.addView(letter);
			}
		}
	}
	
	@Override
	public void disableCard() {
		super.disableCard();
		
		// Disables every letter button in every row.
		for (int i=0; i < lettersLayout.getChildCount(); ++i) {
			LinearLayout row = (LinearLayout)lettersLayout.getChildAt(i);
			for (int k=0; k < row.getChildCount(); ++k) {
				((Button)row.getChildAt(k)).setEnabled(false);
			}
		}
	}

    @Override public void setLayout() {
        setContentView(R.layout.compose_entry);
    }

    @Override public void applyFont() {
        // In transcription mode this skips everything, including the base font handling.
        if (exercise.useTranscription) return;

        super.applyFont();
        if (LocaleUtils.getAsianLocales().contains(dictionary.locale)) {

            for (int i=0; i < lettersLayout.getChildCount(); ++i) {
                ViewGroup row = (ViewGroup)lettersLayout.getChildAt(i);
                for (int k=0; k < row.getChildCount(); ++k) {
                    TextView button = (TextView)row.getChildAt(k);

                    if (button != null) {
                        if (CyderenApplication.customTypeface != null) {
                            button.setTypeface(CyderenApplication.customTypeface);
                        }
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * 1.1f);
                    }
                }
            }
        }

    }
	
	/**
	 * An empty target enables all buttons and marks them available; any other target disables only
	 * the buttons whose text equals it and leaves the rest unchanged.
	 */
	public final void setButtonsEnabledFor(String target) {
		for (int i=0; i < lettersLayout.getChildCount(); ++i) {
			ViewGroup row = (ViewGroup)lettersLayout.getChildAt(i);
			for (int k=0; k < row.getChildCount(); ++k) {
				TextView button = (TextView)row.getChildAt(k);
				Integer index = (Integer)button.getTag();
				if (target.equals("")) {
					button.setEnabled(true);
					((ComposeTask)exercise).available[index] = true;
				} else {
					if (button.getText().toString().equals(target)){
						button.setEnabled(false);
						((ComposeTask)exercise).available[index] = false;
					}
				}
			}
		}
	}
}
