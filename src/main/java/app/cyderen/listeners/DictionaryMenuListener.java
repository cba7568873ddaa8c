/*
 * Handles the popup menu for one dictionary in ListDictionariesActivity: delete, delete pack,
 * export, copy link, edit, buy, list words, exam and learn. Each click first builds analytics
 * parameters from the title, plus the locale when one is set. The two deletes first hide rows and
 * broadcast GET_DICTIONARIES so the list refreshes. The activity's single undo bar then either
 * restores the rows or deletes them for good. If no dictionaries remain after that, the activity
 * imports its default dictionary. The other items share exported text or start activities with
 * DICTIONARY_ID.
 */
package app.cyderen.listeners;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.cocosw.undobar.UndoBarController;
import app.analytics.core.Analytics;
import app.util.DeckImportUtils;
import app.calendar.Teacher;
import app.vocabulary.Dictionary;
import app.vocabulary.LearningStage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;
import com.calvotix.cyderen.activities.EditDictionaryActivity;
import com.calvotix.cyderen.activities.ListDictionariesActivity;
import com.calvotix.cyderen.activities.ListEntriesActivity;

import java.util.HashMap;
import java.util.Map;

public class DictionaryMenuListener implements PopupMenu.OnMenuItemClickListener {

	public final ListDictionariesActivity activity;
	public final Dictionary dictionary;

	public DictionaryMenuListener(ListDictionariesActivity activity, Dictionary dictionary) {
		this.activity = activity;
		this.dictionary = dictionary;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Declared final because the anonymous undo listeners read it after this method has
		// returned; deletePack's removeFromDatabase adds one more key to it at that point.
		final Map<String, String> analyticsParams = new HashMap<String, String>();
		analyticsParams.put("Dictionary name", dictionary.getTitle());
		if (dictionary.locale != null) {
			analyticsParams.put("Language", dictionary.locale.toString());
		}

		switch(item.getItemId()) {
		case R.id.delete:
			// Delete happens in two phases. The dictionary is hidden now, onClear and onHide
			// remove its row for good, and onUndo unhides it.
			activity.database.hideDictionary(dictionary.dictionaryKey);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));

			// The activity keeps one undo bar, so any earlier one is cleared before it is
			// replaced.
			if (activity.undoBar != null)
				activity.undoBar.clear();

			activity.undoBar = new UndoBarController.UndoBar(activity);

			activity.undoBar.message = activity.getString(R.string.dictionaryDeleted, dictionary.getTitle());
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
					activity.database.showDictionary(dictionary.dictionaryKey);
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));
				}

				// Deletes the row by _id, then reads the count from getAllDictionaries. When the
				// count is zero the activity imports its default dictionary so the list is not
				// left empty. The cursor is closed once its count has been read.
				public void removeFromDatabase() {
					Analytics.logEvent("Delete dictionary", analyticsParams);
					activity.undoBar = null;
					Log.d("cyderen.DatabaseHelper", "deleteDictionary: " + dictionary.dictionaryKey);
					activity.database.getWritableDatabase().delete("dictionaries", "_id=?", new String[]{String.valueOf(dictionary.dictionaryKey)});
					Cursor remaining = activity.database.getAllDictionaries();
					if (remaining.getCount() == 0) {
						activity.importDefaultDictionary();
					}
					remaining.close();
				}
			};
			activity.undoBar.show(false);
			break;
		case R.id.deletePack:
			// Packs are keyed by the Drive id in dictionary.googleDriveId; without one, this item does
			// nothing.
			if (!TextUtils.isEmpty(dictionary.googleDriveId)) {
				Log.d("cyderen.DatabaseHelper", "hideDictionaryPack: " + dictionary.googleDriveId);
				// Hides every row that shares this googleDriveId, so all dictionaries of the pack
				// disappear together.
				SQLiteDatabase db = activity.database.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("hidden", Boolean.TRUE);
				db.update("dictionaries", values, "googleDriveId=?", new String[]{dictionary.googleDriveId});
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));

				if (activity.undoBar != null)
					activity.undoBar.clear();

				activity.undoBar = new UndoBarController.UndoBar(activity);

				activity.undoBar.message = activity.getString(R.string.dictionaryPackDeleted, dictionary.name);
				// Same two-phase scheme as single deletion, but every listener acts on all rows
				// with this googleDriveId.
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
						Log.d("cyderen.DatabaseHelper", "hideDictionaryPack: " + dictionary.googleDriveId);
						SQLiteDatabase db = activity.database.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("hidden", Boolean.FALSE);
						db.update("dictionaries", values, "googleDriveId=?", new String[]{dictionary.googleDriveId});
						LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));
					}

					public void removeFromDatabase() {
						// The Drive id is added to the shared parameter map only when the delete
						// becomes final, just before the event is logged.
						analyticsParams.put("Google Drive id", dictionary.googleDriveId);
						Analytics.logEvent("Delete dictionary pack", analyticsParams);
						activity.undoBar = null;
						Log.d("cyderen.DatabaseHelper", "deleteDictionaryPack: " + dictionary.googleDriveId);
						activity.database.getWritableDatabase().delete("dictionaries", "googleDriveId=?", new String[]{dictionary.googleDriveId});
						Cursor remaining = activity.database.getAllDictionaries();
						if (remaining.getCount() == 0) {
							activity.importDefaultDictionary();
						}
						remaining.close();
					}
				};
				activity.undoBar.show(false);
			}
			break;
		case R.id.export:
			Analytics.logEvent("Export dictionary", analyticsParams);
			// The exported text is handed to DeckImportUtils.shareText with the title and the
			// export label.
			String data = ListDictionariesActivity.exportDictionary(activity, dictionary.dictionaryKey);
			DeckImportUtils.shareText(activity, data, dictionary.getTitle(), activity.getString(R.string.export));
			break;
		case R.id.copyLink:
			Analytics.logEvent("Copy link", analyticsParams);
			boolean success = false;
			String exported = ListDictionariesActivity.exportDictionary(activity, dictionary.dictionaryKey);
			// There are two limits: the export may be at most 1000 characters, and the finished
			// link at most 2300. For example, a 900-character export in which every character is
			// percent-encoded to three grows to 2700 characters plus the 33-character prefix, so
			// it fails the second check and the toast is shown.
			if (exported.length() <= 1000) {
				String link = "http://dictionary-share.example/?" + Uri.encode(exported);
				if (link.length() <= 2300) {
					DeckImportUtils.shareText(activity, link, dictionary.getTitle(), activity.getString(R.string.copyLink));
					success = true;				
				}
			}
			if (!success) {
				Toast.makeText(activity, R.string.dictionaryTooLarge, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.edit:
			Analytics.logEvent("Edit dictionary", analyticsParams);
			Intent intent = new Intent(activity, EditDictionaryActivity.class);
			intent.putExtra("DICTIONARY_ID", dictionary.dictionaryKey);
			// The result comes back to the activity under REQUEST_EDIT_DICTIONARY.
			activity.startActivityForResult(intent, ListDictionariesActivity.REQUEST_EDIT_DICTIONARY);
			break;
		case R.id.buy:
			// Source is added to the parameters only for this event.
			analyticsParams.put("Source", "Open gold dictionary");
			Analytics.logEvent("Purchase full version", analyticsParams);
			CyderenApplication.showPurchaseDialog(activity);
			break;
		case R.id.list:
			Analytics.logEvent("Show words", analyticsParams);
			activity.startActivityForResult(new Intent(activity, ListEntriesActivity.class)
			.putExtra("DICTIONARY_ID", dictionary.dictionaryKey),
					ListDictionariesActivity.REQUEST_SHOW_ENTRIES);
			break;
		case R.id.examine:
			ListDictionariesActivity.startExam(activity, dictionary.dictionaryKey);
			break;
		case R.id.learn:
			// When the LEARNED count equals the total, every entry is set back to waiting before
			// learning starts. An empty dictionary has 0 of each, so it takes this branch too.
			if(activity.database.countEntriesByState(dictionary.dictionaryKey, LearningStage.LEARNED) == activity.database.countEntries(dictionary.dictionaryKey)) {
				Teacher.setAllEntriesWaiting(activity.database, dictionary.dictionaryKey);
			}
			ListDictionariesActivity.startLearning(activity, dictionary.dictionaryKey);
			break;
		}
		// Returns true for every id, including ones no case matches, so each click counts as
		// handled.
		return true;
	}
}
