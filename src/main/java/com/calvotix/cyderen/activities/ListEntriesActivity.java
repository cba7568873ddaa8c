/*
 * Shows the entries of one dictionary in a list, with a search field, a sort toggle, per-row popup
 * menus and a button to create an entry. Rows come from a loader whose query reads the search
 * text, the static sortAlphabetically flag and the dictionary's locale each time it runs. Every
 * change (typing, toggling sort, a saved edit or creation, resuming) sends the local GET_ENTRIES
 * broadcast, and refreshReceiver restarts the loader in response. The receiver is registered only
 * between onResume and onPause. onLoadFinished swaps the new cursor into the adapter and, if a
 * creation asked for it, scrolls to the end.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cocosw.undobar.UndoBarController;
import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.calendar.AbstractCursorLoader;
import app.calendar.DatabaseHelper;
import app.cyderen.listeners.EntryMenuListener;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;

public class ListEntriesActivity extends ThemedActivity {
	public ListView entriesListView;
	public SearchView searchView;
	public SimpleCursorAdapter entriesAdapter;
	public Drawable clearSearchIcon;
	/**
	 * Read from the DICTIONARY_ID extra; 0 means the extra was absent, and onCreate rejects it.
	 */
	public long dictionaryId;
	public DatabaseHelper dataSource;
	public MenuItem sortItem;
	public UndoBarController.UndoBar undoBar;

	/**
	 * Math.abs makes the request codes positive; a negative request code would make
	 * startActivityForResult deliver no result.
	 */
	public static final int EDIT_ENTRY_REQUEST = Math.abs(-481166113);
	public static final int CREATE_ENTRY_REQUEST = Math.abs(-1728334675);
	/**
	 * The same id is used by initLoader and restartLoader, so both address the one entries loader.
	 */
	public static final int ENTRIES_LOADER_ID = Math.abs(-658085757);
	/**
	 * Set in onCreate; refreshReceiver is registered only in onResume, after this is assigned.
	 */
	public LoaderManager.LoaderCallbacks<Cursor> entriesLoaderCallbacks;
	/**
	 * Set in onActivityResult and cleared by the next onLoadFinished, which scrolls once.
	 */
	public boolean scrollToBottomPending = false;
	/**
	 * Restarting the loader, rather than reusing its cursor, makes the query re-read the current
	 * search text and sortAlphabetically.
	 */
	public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getLoaderManager().restartLoader(
					ListEntriesActivity.ENTRIES_LOADER_ID, null,
					entriesLoaderCallbacks);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Since && binds tighter than ||, a result code of 2 sets the flag for any request code.
		// When sortAlphabetically is on, the scroll is skipped.
		if (requestCode == ListEntriesActivity.CREATE_ENTRY_REQUEST
				&& resultCode == Activity.RESULT_OK
				|| resultCode == 2) {
			if (!CyderenApplication.sortAlphabetically)
				scrollToBottomPending = true;
		}
		// A saved edit or creation asks for a reload; the next finished load also consumes
		// scrollToBottomPending.
		if ((requestCode == ListEntriesActivity.EDIT_ENTRY_REQUEST
				&& resultCode == Activity.RESULT_OK)
				|| (requestCode == ListEntriesActivity.CREATE_ENTRY_REQUEST
						&& resultCode == Activity.RESULT_OK)) {
			// get all entries
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("com.calvotix.cyderen.GET_ENTRIES"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing extra yields the default 0, which is then rejected.
		dictionaryId = getIntent().getLongExtra("DICTIONARY_ID", 0);
		if (dictionaryId == 0) {
			throw new IllegalArgumentException("Should pass DICTIONARY_ID");
		}
		CyderenApplication.lastDictionaryId = dictionaryId;
		// ThemedActivity.onCreate applies the chosen theme before any view is inflated.
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		dataSource = CyderenApplication.database;
		// This dictionary is also captured by the loader's query for its locale.
		Dictionary dictionary = dataSource.getDictionary(dictionaryId);
		// The title becomes the activity title, an em dash, and the dictionary's title.
		setTitle(getTitle() + " — " + dictionary.getTitle());
		setContentView(R.layout.list_entries);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		this.entriesListView = (ListView) findViewById(R.id.entriesListView);
		this.entriesListView.setEmptyView(findViewById(R.id.noEntriesTextView));
		// The adapter starts with no cursor; the loader supplies one. The score column is mapped
		// to the showMenu view only so the binder gets a hook for that row's menu.
		this.entriesAdapter = new SimpleCursorAdapter(this,
				R.layout.entry_item, null, new String[] { "word",
						"transcription", "definition", "score" }, new int[] {
						R.id.wordTextView, R.id.transcriptionTextView,
						R.id.definitionTextView, R.id.showMenu }, 0);
		this.entriesAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(final View itemView, Cursor cursor,
					int columnIndex) {
				// Empty transcriptions hide their view. The method then returns false, so the
				// default binding still sets the text.
				if (columnIndex == cursor.getColumnIndex("transcription")) {
					String transcription = cursor.getString(columnIndex);
					itemView.setVisibility(TextUtils.isEmpty(transcription) ? View.GONE
							: View.VISIBLE);
				}
				// readEntry reads the row at the cursor's current position. Returning true skips
				// default binding, so the score is never shown as text.
				if (columnIndex == cursor.getColumnIndex("score")) {
					final PopupMenu popupMenu = new PopupMenu(
							ListEntriesActivity.this, itemView);
					Menu menu = popupMenu.getMenu();
					Entry entry = ListEntriesActivity.this.dataSource.readEntry(cursor);
					Dictionary dictionary = ListEntriesActivity.this.dataSource.getDictionary(entry.dictionaryId);
					popupMenu.getMenuInflater().inflate(R.menu.entry, menu);
					menu.findItem(R.id.name).setTitle(entry.word);
					popupMenu
							.setOnMenuItemClickListener(new EntryMenuListener(
									ListEntriesActivity.this, dictionary, entry));
					// The click listener reads the tag at click time. When a recycled row is
					// rebound, it therefore shows the popup built for the current entry.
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
		this.entriesListView.setAdapter(this.entriesAdapter);
		// For a cursor adapter, id is the row's _id value, passed to the editor as ENTRY_ID.
		this.entriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ListEntriesActivity.this,
						EditEntryActivity.class);
				intent.putExtra("ENTRY_ID", id);
				startActivityForResult(intent,
						ListEntriesActivity.EDIT_ENTRY_REQUEST);
			}
		});
		View createEntryButton = findViewById(R.id.createEntryButton);
		createEntryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListEntriesActivity.this,
						EditEntryActivity.class);
				// Create passes DICTIONARY_ID rather than ENTRY_ID, so the editor opens a new
				// entry in this dictionary.
				intent.putExtra("DICTIONARY_ID", dictionaryId);
				startActivityForResult(intent,
						ListEntriesActivity.CREATE_ENTRY_REQUEST);
			}
		});
		// A drawable needs bounds before it can be drawn; here they match its intrinsic size.
		clearSearchIcon = getResources().getDrawable(
				R.drawable.ic_clear_search_api_holo_light);
		clearSearchIcon.setBounds(0, 0,
				clearSearchIcon.getIntrinsicWidth(), clearSearchIcon
						.getIntrinsicHeight());
		entriesLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// The search text and sortAlphabetically are read on every query. Before the menu exists
				// the search is "", which lists all entries.
				return new AbstractCursorLoader(ListEntriesActivity.this) {
					@Override
					public Cursor queryCursor() {
						// the search view exists only once the options menu is created
						String query = ListEntriesActivity.this.searchView != null
								? ListEntriesActivity.this.searchView.getQuery().toString()
								: "";
						return ListEntriesActivity.this.dataSource.getEntries(
								dictionaryId, null, null, query,
										null,
										CyderenApplication.sortAlphabetically,
										null, dictionary.locale);
					}
				};
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				ListEntriesActivity.this.entriesAdapter.swapCursor(data);
				if (scrollToBottomPending) {
					// Selecting at getCount(), one past the last row, moves the list to its end.
					ListEntriesActivity.this.entriesListView.setSelection(ListEntriesActivity.this.entriesListView.getCount());
					scrollToBottomPending = false;
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Drops the adapter's reference to the cursor once the loader resets.
				ListEntriesActivity.this.entriesAdapter.swapCursor(null);
			}
		};
		// initLoader reuses an existing loader with this id if there is one; otherwise it creates
		// one through onCreateLoader.
		getLoaderManager().initLoader(ENTRIES_LOADER_ID, null,
				entriesLoaderCallbacks);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.list_entries, menu);
		// Kept so onOptionsItemSelected can swap the icon when sorting is toggled.
		sortItem = menu.findItem(R.id.sort);
		// The pressed icon shows that sortAlphabetically is on.
		if (CyderenApplication.sortAlphabetically)
			sortItem.setIcon(R.drawable.ic_menu_sort_alphabetically_pressed);
		else
			sortItem.setIcon(R.drawable.ic_menu_sort_alphabetically);
		MenuItem searchItem = menu.findItem(R.id.find);
		// Once this is assigned, queryCursor uses the typed text instead of "".
		searchView = (SearchView) searchItem
				.getActionView();
		searchView.setQueryHint(getString(R.string.findEntry));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Returning false leaves submit handling to the SearchView's default behaviour.
				return false;
			}
			@Override
			public boolean onQueryTextChange(String s) {
				// Each change of text triggers a reload, filtering the list as the user types.
				LocalBroadcastManager.getInstance(
						ListEntriesActivity.this)
						.sendBroadcast(
								new Intent(
										"com.calvotix.cyderen.GET_ENTRIES"));
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation simply closes this screen.
			finish();
			return true;
		case R.id.sort:
			// we switched mode
			CyderenApplication.sortAlphabetically = !CyderenApplication.sortAlphabetically;
			if (CyderenApplication.sortAlphabetically) {
				sortItem.setIcon(R.drawable.ic_menu_sort_alphabetically_pressed);
			}
			else {
				sortItem.setIcon(R.drawable.ic_menu_sort_alphabetically);
			}
			LocalBroadcastManager.getInstance(ListEntriesActivity.this).sendBroadcast(new Intent("com.calvotix.cyderen.GET_ENTRIES"));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, GET_ENTRIES broadcasts reach no receiver; onResume reloads afterwards.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				refreshReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registering before sending makes this activity receive its own refresh broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				refreshReceiver,
				new IntentFilter(
						"com.calvotix.cyderen.GET_ENTRIES"));
		// refresh
		LocalBroadcastManager.getInstance(ListEntriesActivity.this).sendBroadcast(new Intent("com.calvotix.cyderen.GET_ENTRIES"));
	}
}
