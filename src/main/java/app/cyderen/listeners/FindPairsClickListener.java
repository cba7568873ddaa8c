/*
 * Confirms the current pair in FindPairsActivity when clicked. It updates the card's learning
 * state with false, saves it, hides both buttons tagged with its entry and removes them from the
 * FindPairsTask. It then clears the selection state in the activity and the task, and finishes the
 * exercise when the remaining count reaches one.
 */
package app.cyderen.listeners;

import android.view.View;

import app.calendar.Teacher;
import app.vocabulary.Entry;
import app.vocabulary.exercise.FindPairsTask;
import com.calvotix.cyderen.activities.FindPairsActivity;

public class FindPairsClickListener implements View.OnClickListener {

	public final FindPairsActivity activity;

	public FindPairsClickListener(FindPairsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Without a current card the click does nothing.
		if (activity.currentCard != null) {			
			Teacher.updateEntryState(activity.currentCard, false);
			activity.dbHelper.updateEntry(activity.currentCard);
			
			// Checks both buttons in every row, because either side is matched by the entryId of
			// its tagged Entry.
			for (int i = 0; i < activity.rowCount; i++) {
				View first = activity.findViewById(activity.variantIds[i][0]);
				View second = activity.findViewById(activity.variantIds[i][1]);
				if (((Entry) first.getTag()).entryId == activity.currentCard.entryId) {
					first.setVisibility(View.INVISIBLE);
					((FindPairsTask) activity.exercise).removeLeft((Entry) first.getTag());
				}
				if (((Entry) second.getTag()).entryId == activity.currentCard.entryId) {
					second.setVisibility(View.INVISIBLE);
					((FindPairsTask) activity.exercise).removeRight((Entry) second.getTag());
				}
			}
			// Each confirmed click lowers the count by exactly one pair.
			activity.pairsRemaining--;
			
			activity.clearCard();

			activity.currentCard = null;
			activity.selectedButtons[0] = null;
			activity.selectedButtons[1] = null;
			((FindPairsTask) activity.exercise).firstSelected = -1;
			((FindPairsTask) activity.exercise).secondSelected = -1;
			// With 5 pairs at the start, the fourth confirmed pair brings the count to 1, and
			// finishAfterSpeech runs.
			if (activity.pairsRemaining == 1) {
				activity.finishAfterSpeech();
			}

		} 
	}
}
