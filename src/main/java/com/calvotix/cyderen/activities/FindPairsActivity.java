/*
 * Runs a matching exercise in which up to five rows of paired buttons show the two sides of
 * vocabulary entries from a FindPairsTask, and the user picks one button on each side to make a
 * pair. setupVariants fills the buttons from the task's left and right lists, hides unused rows
 * and restores matched buttons and pending picks. Every tap goes to onCardSelected, which records
 * the pick on the task, refreshes the card views and, once both sides are chosen, asks
 * findSimilarEntries whether they match. Correct pairs are hidden and removed from the task, and
 * wrong ones are either deselected or, in exam mode, removed. The code shares the selectedButtons
 * and pairsRemaining fields with the task's selection indices and entry lists, and
 * finishAfterSpeech ends the exercise when the count runs out.
 */
package com.calvotix.cyderen.activities;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.analytics.core.Analytics;
import app.calendar.LocaleUtils;
import app.cyderen.listeners.FindPairsClickListener;
import app.vocabulary.Entry;
import app.vocabulary.exercise.FindPairsTask;

public class FindPairsActivity extends ExerciseActivity {
    /**
     * Button ids by row, with column 0 holding the left button and column 1 the right. Row i shows
     * index i of the task's left and right lists, so at most five pairs appear.
     */
    public int[][] variantIds = new int[][] { { R.id.variant00, R.id.variant01 }, { R.id.variant10, R.id.variant11 }, { R.id.variant20, R.id.variant21 },
            { R.id.variant30, R.id.variant31 }, { R.id.variant40, R.id.variant41 } };

    /**
     * The current pick on each side, with index 0 for left and index 1 for right; null means that
     * side has no pick. Both slots are reset to null after every evaluated pair.
     */
    public Button[] selectedButtons = new Button[] { null, null };
    /**
     * Both counts start at 5 and setupVariants lowers them. rowCount is the number of rows holding
     * entries, and it bounds the entryId searches in onCardSelected so rows that never get a tag
     * are not read. For example, with 3 entries the count is 3, less any already matched pair.
     */
    public int pairsRemaining = variantIds.length, rowCount = variantIds.length;

    @Override
    public void setupVariants() {
        // Each listener is shared by every button in its column and passes its column as the side
        // index to onCardSelected.
        final View.OnClickListener leftClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardSelected(FindPairsActivity.this, v, 0);
            }
        };
        final View.OnClickListener rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardSelected(FindPairsActivity.this, v, 1);
            }
        };

        for (int i = 0; i < variantIds.length; ++i) {
            final Button leftButton = (Button) findViewById(variantIds[i][0]);
            final Button rightButton = (Button) findViewById(variantIds[i][1]);
            // Hide rows that have no entries to show.
            if (i >= ((FindPairsTask) exercise).getLeftEntries().size()) {
                // Rows past the end of the list can only come at the end, so rowCount afterwards
                // equals the number of leading rows that hold entries.
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                // In portrait the button's parent view is hidden as well; in landscape only the
                // two buttons go.
                if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
                    ((View) leftButton.getParent()).setVisibility(View.GONE);
                // A missing row counts neither as a pair to find nor as a row to search.
                pairsRemaining--;
                rowCount--;
                continue;
            }
            // The Entry tags are what onCardSelected reads to judge a pair and to find partner
            // buttons by entryId.
            leftButton.setTag(((FindPairsTask) exercise).getLeftEntries().get(i));
            rightButton.setTag(((FindPairsTask) exercise).getRightEntries().get(i));
            // In reverse mode the left column shows definitions and the right shows words or
            // transcriptions; otherwise the columns swap. onCardSelected reads the fields with the
            // same split.
            if (exercise.reverse) {
                leftButton.setText(((FindPairsTask) exercise).getLeftEntries().get(i).definition);
                if (exercise.useTranscription)
                    rightButton.setText(((FindPairsTask) exercise).getRightEntries().get(i).getTranscription());
                else
                    rightButton.setText(((FindPairsTask) exercise).getRightEntries().get(i).word);
            } else {
                if (exercise.useTranscription)
                    leftButton.setText(((FindPairsTask) exercise).getLeftEntries().get(i).getTranscription());
                else
                    leftButton.setText(((FindPairsTask) exercise).getLeftEntries().get(i).word);
                rightButton.setText(((FindPairsTask) exercise).getRightEntries().get(i).definition);
            }
            leftButton.setOnClickListener(leftClickListener);
            rightButton.setOnClickListener(rightClickListener);

            // A pair that is already matched is counted down once, through its left button, and
            // made INVISIBLE rather than GONE so the other rows keep their places. A saved pick is
            // replayed through performClick, which goes through the listener to onCardSelected.
            if (!((FindPairsTask) exercise).leftAvailable[i]) {
                leftButton.setVisibility(View.INVISIBLE);
                pairsRemaining--;
            } else if (((FindPairsTask) exercise).secondSelected == i)
                leftButton.performClick();
            if (!((FindPairsTask) exercise).rightAvailable[i])
                rightButton.setVisibility(View.INVISIBLE);
            else if (((FindPairsTask) exercise).firstSelected == i)
                rightButton.performClick();

        }
    }

    /**
     * Handles a tap on a variant button. side is 0 for the left column and 1 for the right, and it
     * indexes selectedButtons.
     */
    public static void onCardSelected(FindPairsActivity activity, View v, int side) {
        // A second tap on a button already picked does nothing, so a replayed pick is not handled
        // twice.
        if (activity.selectedButtons[side] == v)
            return;
        // Picking a different button on the same side replaces the earlier pick and removes its
        // highlight.
        if (activity.selectedButtons[side] != null)
            activity.clearHighlight(activity.selectedButtons[side]);
        activity.selectedButtons[side] = (Button) v;
        activity.highlight(activity.selectedButtons[side]);

        activity.currentCard = (Entry) activity.selectedButtons[side].getTag();
        // A left pick is kept in secondSelected by its row in entries, a right pick in firstSelected
        // by its row in shuffledEntries, as setupVariants restores them.
        if (side == 0)
            ((FindPairsTask) activity.exercise).secondSelected = ((FindPairsTask) activity.exercise).entries.indexOf(activity.currentCard);
        else
            ((FindPairsTask) activity.exercise).firstSelected = ((FindPairsTask) activity.exercise).shuffledEntries.indexOf(activity.currentCard);

        // Only one side has a pick, so no pair is judged yet and just the card views are
        // refreshed.
        if (activity.selectedButtons[0] == null || activity.selectedButtons[1] == null) {
            activity.clearCard();
            // While more than one pair remains, only the tapped side's card is shown, and it
            // responds to clicks only in exam mode. With one pair left, both cards are
            // shown plainly.
            if (activity.pairsRemaining > 1) {
                if (side == 0) {
                    activity.bindUsages(false);
                    activity.updateCard();
                    activity.cardLayout2.setOnClickListener(null);
                    if (activity.exercise.exam)
                        activity.cardLayout.setOnClickListener(new FindPairsClickListener(activity));
                } else {
                    activity.bindUsages(true);
                    activity.updateLearningCard();
                    activity.cardLayout.setOnClickListener(null);
                    if (activity.exercise.exam)
                        activity.cardLayout2.setOnClickListener(new FindPairsClickListener(activity));
                }
            } else {
                activity.bindUsagesPlain();
                activity.updateCard();
                activity.updateLearningCard();
            }
            activity.reloadUsages();
        }

        // Both sides now hold a pick, so the pair is judged, and the selection is reset at the end
        // whatever the result.
        if (activity.selectedButtons[0] != null && activity.selectedButtons[1] != null) {
            // word stays null when useTranscription is set, so findSimilarEntries and the analytics "Word"
            // value receive null.
            String word = null, definition = null, transcription = null;

            // The word and transcription come from whichever button holds the word side in this
            // mode, and the definition from the other, matching the text that setupVariants set.
            if (activity.exercise.reverse) {
                if (!activity.exercise.useTranscription) {
                    word = ((Entry) activity.selectedButtons[1].getTag()).word;
                    transcription = ((Entry) activity.selectedButtons[1].getTag()).getTranscription();
                    definition = ((Entry) activity.selectedButtons[0].getTag()).definition;
                } else {
                    transcription = ((Entry) activity.selectedButtons[1].getTag()).getTranscription();
                    definition = ((Entry) activity.selectedButtons[0].getTag()).definition;
                }
            } else {
                if (!activity.exercise.useTranscription) {
                    word = ((Entry) activity.selectedButtons[0].getTag()).word;
                    transcription = ((Entry) activity.selectedButtons[0].getTag()).getTranscription();
                    definition = ((Entry) activity.selectedButtons[1].getTag()).definition;
                } else {
                    transcription = ((Entry) activity.selectedButtons[0].getTag()).getTranscription();
                    definition = ((Entry) activity.selectedButtons[1].getTag()).definition;
                }
            }

            final boolean result = ((FindPairsTask) activity.exercise).findSimilarEntries(word, definition, transcription);

            activity.analyticsParams.remove("Word");
            activity.analyticsParams.put("Word", word);
            activity.analyticsParams.put("Definition", definition);
            activity.analyticsParams.put("Correct", result ? "Yes" : "No");

            // A "Finish exercise" event is logged for every judged pair, right or wrong, using the
            // activity's shared analyticsParams map.
            Analytics.logEvent("Finish exercise", activity.analyticsParams);

            // The entry ids are kept here because the re-pairing below can change button tags.
            long leftId = ((Entry) activity.selectedButtons[0].getTag()).entryId, rightId = ((Entry) activity.selectedButtons[1].getTag()).entryId;
            // Progress is updated for both correct and wrong pairs.
            activity.updateProgress();
            if (result) {
                activity.selectedButtons[0].setVisibility(View.INVISIBLE);
                activity.selectedButtons[1].setVisibility(View.INVISIBLE);

                activity.pairsRemaining--;

                // When the last pair has just been matched, the list upkeep is skipped and control
                // goes straight to the finish check.
                if (activity.pairsRemaining == 0)
                    ;
                else {
                    ((FindPairsTask) activity.exercise).removeLeft((Entry) activity.selectedButtons[0].getTag());
                    ((FindPairsTask) activity.exercise).removeRight((Entry) activity.selectedButtons[1].getTag());

                    // A pair can pass findSimilarEntries while its two buttons hold different entries. The
                    // leftover partners are then re-paired so each visible left button still has a
                    // right button with the same entryId, which the id searches here and in the
                    // wrong-answer branch rely on.
                    if (leftId != rightId) {
                        // destButtonR becomes the right button holding the left pick's true
                        // partner (same entryId as leftId). destButtonL becomes the left button
                        // whose entry has the right pick's id.
                        Button destButtonL, destButtonR;
                        destButtonR = null;
                        for (int row = 0; row < activity.rowCount; ++row) {
                            destButtonR = (Button) activity.findViewById(activity.variantIds[row][1]);
                            if (((Entry) destButtonR.getTag()).entryId == leftId) {
                                break;
                            }
                        }
                        destButtonL = null;
                        for (int row = 0; row < activity.rowCount; ++row) {
                            destButtonL = (Button) activity.findViewById(activity.variantIds[row][0]);
                            if (((Entry) destButtonL.getTag()).entryId == rightId) {
                                break;
                            }
                        }
                        if (destButtonL == null || destButtonR == null)
                            ;
                        else {
                            // Example: the left pick has id 1 and the right pick id 2, and they
                            // are accepted as similar. If the right button holding id 1 shows the
                            // same text as the right pick, it takes entry 2 and so becomes the
                            // partner of the left button with id 2. Otherwise that left button
                            // takes entry 1 and pairs with the right button holding id 1.
                            Entry destRight = (Entry) destButtonR.getTag();
                            Entry selectedRight = (Entry) activity.selectedButtons[1].getTag();
                            // This compares the right-hand text as it is shown in the current
                            // mode: transcription or word when reversed, definition otherwise. If
                            // it matches, the right entries are exchanged; otherwise the left ones
                            // are.
                            if (activity.exercise.reverse && (activity.exercise.useTranscription
                                    ? destRight.getTranscription().equals(selectedRight.getTranscription())
                                    : destRight.word.equals(selectedRight.word))
                                    || !activity.exercise.reverse && destRight.definition.equals(selectedRight.definition)) {
                                // Exchange the two right-hand entries in the task's order
                                FindPairsTask task = (FindPairsTask) activity.exercise;
                                Entry destEntry = (Entry) destButtonR.getTag();
                                Entry selectedEntry = (Entry) activity.selectedButtons[1].getTag();
                                // The entries also trade places in shuffledEntries, so that the
                                // firstSelected indices still line up with the buttons. Only
                                // destButtonR is retagged, since the selected button is now
                                // invisible.
                                int destIndex = task.shuffledEntries.indexOf(destEntry);
                                int selectedIndex = task.shuffledEntries.indexOf(selectedEntry);
                                task.shuffledEntries.set(destIndex, selectedEntry);
                                task.shuffledEntries.set(selectedIndex, destEntry);
                                destButtonR.setTag(activity.selectedButtons[1].getTag());
                                destButtonR.setText(activity.selectedButtons[1].getText());

                                // currentCard is set to the entry on the side that was not
                                // exchanged.
                                activity.currentCard = (Entry) activity.selectedButtons[0].getTag();
                            } else {
                                // Exchange the two left-hand entries in the task's order
                                FindPairsTask task = (FindPairsTask) activity.exercise;
                                // The entries trade places in the task's entries list, so that the
                                // secondSelected indices still line up with the buttons.
                                Entry destEntry = (Entry) destButtonL.getTag();
                                Entry selectedEntry = (Entry) activity.selectedButtons[0].getTag();
                                int destIndex = task.entries.indexOf(destEntry);
                                int selectedIndex = task.entries.indexOf(selectedEntry);
                                task.entries.set(destIndex, selectedEntry);
                                task.entries.set(selectedIndex, destEntry);
                                destButtonL.setTag(activity.selectedButtons[0].getTag());
                                destButtonL.setText(activity.selectedButtons[0].getText());

                                activity.currentCard = (Entry) activity.selectedButtons[1].getTag();
                            }
                        }
                    }
                    // After a correct match with pairs left, the card is redrawn in plain form for
                    // the tapped side. Both card layouts also lose their click listeners.
                    activity.bindUsagesPlain();
                    if (side == 0)
                        activity.updateCard();
                    else
                        activity.updateLearningCard();
                    activity.reloadUsages();
                    activity.cardLayout.setOnClickListener(null);
                    activity.cardLayout2.setOnClickListener(null);
                }

                // In exam mode, a single leftover pair is not played and the exercise
                // finishes.
                if (activity.pairsRemaining == 0 || activity.pairsRemaining == 1 && activity.exercise.exam)
                    activity.finishAfterSpeech();
            } else {
                // In exam mode, a wrong pick removes both chosen buttons and their id
                // partners, which uses up two pairs. For example, 3 remaining drops to 1, and the
                // exercise finishes.
                if (activity.exercise.exam) {
                    // The partner of the right pick is the left button with rightId, and the
                    // partner of the left pick is the right button with leftId. Both partners are
                    // hidden and removed from the task.
                    for (int row = 0; row < activity.rowCount; ++row) {
                        View button0 = activity.findViewById(activity.variantIds[row][0]);
                        View button1 = activity.findViewById(activity.variantIds[row][1]);
                        if (((Entry) button0.getTag()).entryId == rightId) {
                            button0.setVisibility(View.INVISIBLE);
                            ((FindPairsTask) activity.exercise).removeLeft((Entry) button0.getTag());
                        }
                        if (((Entry) button1.getTag()).entryId == leftId) {
                            button1.setVisibility(View.INVISIBLE);
                            ((FindPairsTask) activity.exercise).removeRight((Entry) button1.getTag());
                        }
                    }
                    activity.selectedButtons[0].setVisibility(View.INVISIBLE);
                    activity.selectedButtons[1].setVisibility(View.INVISIBLE);
                    ((FindPairsTask) activity.exercise).removeLeft((Entry) activity.selectedButtons[0].getTag());
                    ((FindPairsTask) activity.exercise).removeRight((Entry) activity.selectedButtons[1].getTag());
                    activity.pairsRemaining -= 2;

                    // Inside this branch exam is set, so the exercise finishes as soon as one or
                    // no pairs remain.
                    if (!activity.exercise.exam || activity.pairsRemaining == 1
                            || activity.pairsRemaining == 0)
                        activity.finishAfterSpeech();
                } else {
                    // Outside exam mode, a wrong pick only deselects both buttons so the user
                    // can try again.
                    activity.clearHighlight(activity.selectedButtons[0]);
                    activity.clearHighlight(activity.selectedButtons[1]);
                }
                // After any wrong pair, the card is cleared and no entry is current.
                activity.clearCard();
                activity.currentCard = null;
            }
            // Clearing both slots and resetting both saved indices to -1 means setupVariants will
            // replay no pick after this pair.
            activity.selectedButtons[0] = null;
            activity.selectedButtons[1] = null;
            ((FindPairsTask) activity.exercise).secondSelected = ((FindPairsTask) activity.exercise).firstSelected = -1;
        }
    }

    @Override
    public void setLayout() {
        // The find_pair layout has to hold every id in variantIds, because setupVariants and
        // disableCard use the looked-up buttons without null checks.
        setContentView(R.layout.find_pair);
    }

    @Override
    public void disableCard() {
        // Besides the parent's card, this disables the second card and all ten variant buttons,
        // including hidden ones.
        super.disableCard();
        cardLayout2.setEnabled(false);
        for (int i = 0; i < variantIds.length; ++i) {
            findViewById(variantIds[i][0]).setEnabled(false);
            findViewById(variantIds[i][1]).setEnabled(false);
        }
    }

    /**
     * This override is left empty, so no finish listener is attached; the exercise ends through
     * finishAfterSpeech in onCardSelected instead.
     */
    @Override
    public void setupFinishListener() {
    }

    @Override
    public void applyFont() {
        super.applyFont();

        // For dictionaries in an Asian locale showing words rather than transcriptions, the word
        // column is the right one in reverse mode and the left one otherwise. Its text is made 10%
        // larger (20px becomes 22px), and the custom typeface is applied when one is set.
        if (LocaleUtils.getAsianLocales().contains(dictionary.locale) && !exercise.useTranscription)
            for (int i = 0; i < variantIds.length; ++i) {
                TextView tv = (TextView) findViewById(variantIds[i][exercise.reverse ? 1 : 0]);
                if (tv != null) {
                    if (CyderenApplication.customTypeface != null)
                        tv.setTypeface(CyderenApplication.customTypeface);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.1f * tv.getTextSize());
                }
            }
    }

    @Override
    public void loadCurrentCard() {
        // No card is current when the screen loads, and one only appears after a button is tapped
        // or a saved pick is replayed.
        currentCard = null;
    }
}
