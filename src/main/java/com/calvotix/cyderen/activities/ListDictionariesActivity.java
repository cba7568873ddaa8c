/*
 * Main list screen. If the database holds no dictionaries, it first imports a bundled default
 * dictionary. It then shows the visible dictionaries through a SimpleCursorAdapter fed by a
 * loader. Each row gets its popup menu while it is bound, and both a row click and the menu button
 * show that same popup through the view tag. onResume and every activity result send the refresh
 * broadcast. The receiver, registered only between onResume and onPause, restarts the loader. The
 * static helpers take any Activity and use the application database, so they need no instance of
 * this screen.
 */
package com.calvotix.cyderen.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cocosw.undobar.UndoBarController;
import com.google.android.play.core.review.ReviewManager;
import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.calendar.AbstractCursorLoader;
import app.calendar.DatabaseHelper;
import app.calendar.Teacher;
import app.calendar.TeacherHelper;
import app.cyderen.listeners.DictionaryMenuListener;
import app.cyderen.listeners.ReviewFlow;
import app.util.DeckImportUtils;
import app.vocabulary.Dictionary;
import app.vocabulary.StudyMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

/**
 * The launcher: lists the visible dictionaries. Every reload goes through the local
 * "GET_DICTIONARIES" broadcast, which restarts the loader.
 */
public class ListDictionariesActivity extends ThemedActivity {
	public ListView dictionariesListView;
	public SimpleCursorAdapter dictionariesAdapter;
	public DatabaseHelper database;
	public UndoBarController.UndoBar undoBar;

	/**
	 * Math.abs turns each literal into a positive int. startActivityForResult returns a result
	 * only for non-negative request codes.
	 */
	public static final int REQUEST_EXAM_RESULT = Math.abs(-1203918457);
	public static final int REQUEST_LEARN_RESULT = Math.abs(-870417723);
	public static final int REQUEST_EDIT_DICTIONARY = Math.abs(-1550926143);
	public static final int REQUEST_SHOW_ENTRIES = Math.abs(-396280815);
	public static final int DICTIONARIES_LOADER_ID = Math.abs(-2065331790);
	public LoaderManager.LoaderCallbacks<Cursor> dictionariesLoaderCallbacks;
	/**
	 * Each broadcast restarts the loader instead of initialising it, so a fresh query runs even
	 * though the loader already exists.
	 */
	public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getLoaderManager().restartLoader(
					ListDictionariesActivity.DICTIONARIES_LOADER_ID, null,
					dictionariesLoaderCallbacks);
		}
	};

	/**
	 * Returns the dictionary in the text-notes format that importTextNotes reads.
	 */
	public static String exportDictionary(Activity activity, long dictionaryId) {
		// The StringWriter collects the text in memory. The BufferedWriter must be flushed before
		// toString, or the text still in its buffer is missing.
		StringWriter stringWriter = new StringWriter();
		BufferedWriter writer = new BufferedWriter(stringWriter);
		DeckImportUtils.exportDeckToWriter(CyderenApplication.database, dictionaryId, writer);
		try {
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringWriter.toString();
	}

	/**
	 * Learning leaves the words it practised unusable for its round; the exam starts with every
	 * LEARNING word usable again.
	 */
	public static void startExam(Activity activity, long dictionaryId) {
		Teacher.setLearningEntriesCanUse(CyderenApplication.database, dictionaryId);
		startExercise(activity, dictionaryId, StudyMode.EXAMINING);
	}

	public static void startLearning(Activity activity, long dictionaryId) {
		startExercise(activity, dictionaryId, StudyMode.LEARNING);
	}

	/**
	 * The mode is stored first, because TeacherHelper reads it back from the database.
	 */
	private static void startExercise(Activity activity, long dictionaryId, StudyMode mode) {
		DatabaseHelper database = CyderenApplication.database;
		Dictionary dictionary = database.getDictionary(dictionaryId);
		dictionary.mode = mode;
		database.updateDictionary(dictionary);
		// A false return means nothing could be started, and only a toast is shown.
		if (!TeacherHelper.startExercise(activity, database, dictionaryId)) {
			Toast.makeText(activity, R.string.noExercise, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the bundled asset as UTF-8 and imports it. A read failure is only logged, and the
	 * refresh broadcast is sent either way.
	 */
	public void importDefaultDictionary() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open("default_dictionary.txt"), "UTF-8"));
			DeckImportUtils.importTextNotes(database, reader, null, false);
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When called from onCreate, no receiver is registered yet. The list is then filled by the
		// loader started later in onCreate, not by this broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.cyderen.GET_DICTIONARIES"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The store's answer to a purchase started here goes to the billing helper first.
		if (CyderenApplication.billingHelper != null
				&& CyderenApplication.billingHelper.handleResult(requestCode, resultCode, data)) return;
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful learning or exam run asks for a store review. Every result, including
		// a cancel, still refreshes the list below.
		if ((requestCode == REQUEST_LEARN_RESULT || requestCode == REQUEST_EXAM_RESULT)
				&& resultCode == Activity.RESULT_OK) {
			ReviewManager reviewManager = new ReviewManager(this);
			new ReviewFlow(this, reviewManager).onComplete(reviewManager.requestReviewFlow());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.cyderen.GET_DICTIONARIES"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = CyderenApplication.database;
		// A first start (or deleting everything) must not leave the list empty.
		Cursor allDictionaries = database.getAllDictionaries();
		// The count is taken and the cursor closed before any import, so the import works with no
		// open cursor from this query.
		boolean noDictionaries = allDictionaries.getCount() == 0;
		allDictionaries.close();
		if (noDictionaries) {
			importDefaultDictionary();
		}
		setContentView(R.layout.list_dictionaries);
		dictionariesListView = (ListView) findViewById(R.id.dictionariesListView);
		// The empty view shows whenever the adapter has no rows, including before the first load,
		// when its cursor is still null.
		dictionariesListView.setEmptyView(findViewById(R.id.noDictionaries));
		// "hash" is mapped to the menu button only so the binder is called for it.
		dictionariesAdapter = new SimpleCursorAdapter(this,
				R.layout.dictionary_item, null, new String[] { "name",
						"description", "totalEntries", "hash" }, new int[] {
						R.id.nameTextView, R.id.descriptionTextView,
						R.id.countTextView, R.id.showMenu }, 0);
		// Returning true means the binder set the view itself. Returning false lets
		// SimpleCursorAdapter bind its default text.
		dictionariesAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(final View itemView, Cursor cursor,
					int columnIndex) {
				// For description this only sets visibility and then falls through to return
				// false, so the adapter still fills in the text.
				if (columnIndex == cursor.getColumnIndex("description")) {
					itemView.setVisibility(TextUtils.isEmpty(cursor.getString(columnIndex))
							? View.GONE : View.VISIBLE);
				}
				// Example: learnedEntries 1 and totalEntries 2 fill learnedOfTotal with 1, then 2,
				// and the default binding is skipped.
				if (columnIndex == cursor.getColumnIndex("totalEntries")) {
					((TextView) itemView).setText(getString(R.string.learnedOfTotal,
							cursor.getInt(cursor.getColumnIndex("learnedEntries")),
							cursor.getInt(columnIndex)));
					return true;
				}
				// A fresh popup is built on every bind, because rows are recycled.
				if (columnIndex == cursor.getColumnIndex("hash")) {
					PopupMenu popupMenu = new PopupMenu(ListDictionariesActivity.this, itemView);
					Menu menu = popupMenu.getMenu();
					// readDictionary reads the row the cursor is on now, so the popup belongs to
					// the dictionary being bound.
					Dictionary dictionary = database.readDictionary(cursor);
					popupMenu.getMenuInflater().inflate(R.menu.dictionary, menu);
					menu.findItem(R.id.name).setTitle(dictionary.getTitle());
					// A gold dictionary can only be bought until the full version is ready; its
					// words are neither practised, listed nor shared before that.
					boolean locked = dictionary.active && !CyderenApplication.ready;
					menu.findItem(R.id.buy).setVisible(locked);
					menu.findItem(R.id.learn).setVisible(!locked);
					menu.findItem(R.id.examine).setVisible(!locked);
					menu.findItem(R.id.list).setVisible(!locked);
					menu.findItem(R.id.export).setVisible(!locked);
					menu.findItem(R.id.copyLink).setVisible(!locked);
					// Only a dictionary with a non-empty googleDriveId offers deletePack.
					menu.findItem(R.id.deletePack).setVisible(!TextUtils.isEmpty(dictionary.googleDriveId));
					popupMenu.setOnMenuItemClickListener(new DictionaryMenuListener(
							ListDictionariesActivity.this, dictionary));
					// The popup lives in the menu button's tag, and onItemClick reads it back
					// through R.id.showMenu. Both must refer to the same view.
					itemView.setTag(popupMenu);
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((PopupMenu) itemView.getTag()).show();
						}
					});
					return true;
				}
				return false;
			}
		});
		dictionariesListView.setAdapter(dictionariesAdapter);
		// A row click shows the same popup the binder stored on that row's menu button.
		dictionariesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((PopupMenu) view.findViewById(R.id.showMenu).getTag()).show();
			}
		});
		// onCreateLoader runs on both init and restart. Each loader queries getDictionaries(null),
		// and the results reach the adapter through swapCursor.
		dictionariesLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return new AbstractCursorLoader(ListDictionariesActivity.this) {
					@Override
					public Cursor queryCursor() {
						return database.getDictionaries(null);
					}
				};
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				dictionariesAdapter.swapCursor(data);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Clearing the adapter drops its reference to the cursor the loader is releasing.
				dictionariesAdapter.swapCursor(null);
			}
		};
		// initLoader reuses a live loader that has this id. The broadcast from onResume still
		// forces a fresh query.
		getLoaderManager().initLoader(DICTIONARIES_LOADER_ID, null,
				dictionariesLoaderCallbacks);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.list_dictionaries, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.createDictionary:
			// When this returns, onActivityResult sends the refresh broadcast.
			startActivityForResult(new Intent(this, EditDictionaryActivity.class),
					REQUEST_EDIT_DICTIONARY);
			return true;
		case R.id.importDictionaries:
			startActivity(new Intent(this, ImportDictionariesActivity.class));
			return true;
		case R.id.calendar:
			startActivity(new Intent(this, CalendarActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Broadcasts sent while the activity is paused are dropped. The broadcast onResume sends
		// itself makes up for them.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("com.example.cyderen.GET_DICTIONARIES"));
		// refresh
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.cyderen.GET_DICTIONARIES"));
	}
}
