/*
 * Handles the popup menu for one entry in ListEntriesActivity: delete with undo, copy as shared
 * text, and edit. Each click logs analytics with the dictionary title, the locale when set, and
 * the entry's word and definition. Delete sets hidden on the entries row and broadcasts
 * GET_ENTRIES so the list reloads. The activity's single undo bar then either restores the row or
 * deletes it for good.
 */
package app.cyderen.listeners;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.cocosw.undobar.UndoBarController;
import app.analytics.core.Analytics;
import app.util.DeckImportUtils;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calvotix.cyderen.R;
import com.calvotix.cyderen.activities.EditEntryActivity;
import com.calvotix.cyderen.activities.ListEntriesActivity;

import java.util.HashMap;
import java.util.Map;

public class EntryMenuListener implements PopupMenu.OnMenuItemClickListener {

	public final ListEntriesActivity activity;
	public final Dictionary dictionary;
	public final Entry entry;

	public EntryMenuListener(ListEntriesActivity activity, Dictionary dictionary, Entry entry) {
		this.activity = activity;
		this.dictionary = dictionary;
		this.entry = entry;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Declared final because the anonymous undo listener logs with it after this method has
		// returned.
		final Map<String, String> analyticsParams = new HashMap<String, String>();
		analyticsParams.put("Dictionary name", dictionary.getTitle());
		if (dictionary.locale != null) {
			analyticsParams.put("Language", dictionary.locale.toString());
		}	
		analyticsParams.put("Word", entry.word);
		analyticsParams.put("Definition", entry.definition);

		switch(item.getItemId()) {
		// Delete happens in two phases. The row is hidden now, onClear and onHide delete it
		// for good, and onUndo sets hidden back to false.
		case R.id.delete:
			Log.d("cyderen.DatabaseHelper", "hideEntry: " + entry.entryId);
			// Rows are matched by _id, so only this entry is hidden.
			SQLiteDatabase db = activity.dataSource.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("hidden", Boolean.TRUE);
			db.update("entries", values, "_id=?", new String[]{String.valueOf(entry.entryId)});
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.calvotix.cyderen.GET_ENTRIES"));

			// The activity keeps one undo bar, so any earlier one is cleared before it is
			// replaced.
			if (activity.undoBar != null)
				activity.undoBar.clear();

			activity.undoBar = new UndoBarController.UndoBar(activity);

			activity.undoBar.message = activity.getString(R.string.entryDeleted, entry.word);
			// onClear and onHide both make the delete final; only onUndo keeps the row.
			activity.undoBar.listener = new UndoBarController.AdvancedUndoListener() {
				@Override
				public void onClear(Parcelable[] token) {
					removeFromDatabase();
				}

				@Override
				public void onHide(Parcelable token) {
					removeFromDatabase();
				}

				@Override
				public void onUndo(Parcelable token) {
					activity.undoBar = null;
					Log.d("cyderen.DatabaseHelper", "showEntry: " + entry.entryId);
					SQLiteDatabase db = activity.dataSource.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("hidden", Boolean.FALSE);
					db.update("entries", values, "_id=?", new String[]{String.valueOf(entry.entryId)});
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.calvotix.cyderen.GET_ENTRIES"));
				}

				// Deletes only this entry's row; unlike dictionary deletion, nothing is imported
				// when the list becomes empty.
				public void removeFromDatabase() {
					Analytics.logEvent("Delete word", analyticsParams);
					activity.undoBar = null;
					Log.d("cyderen.DatabaseHelper", "deleteEntry: " + entry.entryId);
					activity.dataSource.getWritableDatabase().delete("entries", "_id=?", new String[]{String.valueOf(entry.entryId)});
				}
			};
			activity.undoBar.show(false);
			break;
		case R.id.copy:
			Analytics.logEvent("Copy word", analyticsParams);
			try {
				String word = entry.word;
				// The shared text is the word, then the bracketed transcription (skipped when
				// empty), then " — " and the definition. Usage lines follow, each on a new
				// line.
				if (!TextUtils.isEmpty(entry.getTranscription())) {
					word += " " + Entry.addBrackets(entry.getTranscription());
				}
				word += " — " + entry.definition;

				// Lines returned by getCardsAsString for this entry form the tail of the text;
				// when it is empty, no newline is added.
				String usage = DeckImportUtils.getCardsAsString(entry.entryId, activity.dataSource);
				if (!TextUtils.isEmpty(usage)) {
					word += "\n" + usage;
				}
				DeckImportUtils.shareText(activity, word, "", activity.getString(R.string.copy));
			} catch (Exception ex) {
				Toast.makeText(activity, R.string.wordNotCopied, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.edit:
			Analytics.logEvent("Edit word", analyticsParams);
			Intent intent = new Intent(activity, EditEntryActivity.class);
			intent.putExtra("ENTRY_ID", entry.entryId);
			// The result comes back to the activity under EDIT_ENTRY_REQUEST.
			activity.startActivityForResult(intent, ListEntriesActivity.EDIT_ENTRY_REQUEST);
			break;
		}
		// Returns true for every id, so each click counts as handled.
		return true;
	}
}
