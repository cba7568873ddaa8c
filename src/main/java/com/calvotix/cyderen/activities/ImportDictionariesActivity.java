/*
 * Shows a catalogue of downloadable dictionaries fetched over HTTP and lets the user import one of
 * them or a local file. A loader downloads and parses the catalogue, builds a MatrixCursor with
 * one row per entry, and also rebuilds enabledDictionaries, which marks the entries not yet stored
 * locally. The adapter's view binder reads both to grey out rows that are already present. Tapping
 * an enabled row disables it and passes it to importDictionary, which posts a progress
 * notification and starts a download thread. A local file goes through the system picker and
 * onActivityResult to a worker thread that tries three formats in turn. Refresh requests travel as
 * local broadcasts, which are received only between onResume and onPause and restart the loader.
 */
package com.calvotix.cyderen.activities;

import android.app.LoaderManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.core.Analytics;
import app.util.DeckImportUtils;
import app.calendar.AbstractCursorLoader;
import app.calendar.DatabaseHelper;
import app.vocabulary.Dictionary;
import app.cyderen.listeners.DictionaryDownloadTask;
import app.cyderen.listeners.ImportDictionaryMenuListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImportDictionariesActivity extends ThemedActivity {

    /**
     * Request code for the file picker. onActivityResult compares against it only after the
     * billing helper has declined the result.
     */
    public static final int REQUEST_CODE_PICK_FILE = Math.abs(-25596040);

    public DatabaseHelper dbHelper;

    public SimpleCursorAdapter dictionariesAdapter;

    public ListView dictionariesListView;

    public Button refreshButton;

    public TextView emptyMessageView;

    public NotificationManager notificationManager;

    public PendingIntent listDictionariesIntent;

    /**
     * One flag per catalogue row, in row order, true when no local dictionary has that row's
     * googleDriveId. Each load rebuilds it, a tap sets a row's flag to false when its import
     * starts, and it survives recreation through onSaveInstanceState.
     */
    public List<Boolean> enabledDictionaries;

    public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    /**
     * Static entry point used for row taps. getItem positions the adapter's cursor on the tapped
     * row, so the column reads below come from that row; the notification builder and id go to the
     * worker so it can update the same notification.
     */
    public static void importDictionary(ImportDictionariesActivity activity, int position) {
        Cursor dictionary = (Cursor) activity.dictionariesAdapter.getItem(position);
        String dictionaryId = dictionary.getString(dictionary.getColumnIndex("googleDriveId"));
        String dictionaryName = dictionary.getString(dictionary.getColumnIndex("name"));
        String dictionaryDescription = dictionary.getString(dictionary.getColumnIndex("description"));
        // The "gold" column holds the catalogue entry's own position value (see the row built in
        // queryCursor), not the list position passed in.
        int position1 = dictionary.getInt(dictionary.getColumnIndex("gold"));

        HashMap<String, String> analyticsParams = new HashMap<>();
        // The analytics value joins name and description with a dash, e.g. "Verbs" and "A1" give
        // "Verbs — A1"; with a null description it is just the name.
        analyticsParams.put("Dictionary name", new StringBuilder().append(dictionaryName).append(dictionaryDescription != null ? " — " + dictionaryDescription : "").toString());
        Analytics.logEvent("Import dictionary", analyticsParams);

        Notification.Builder builder = new Notification.Builder(activity);
        builder.setContentTitle(activity.getString(R.string.importingDictionary, dictionaryName))
                .setContentText(activity.getString(R.string.importing))
                .setSmallIcon(R.drawable.ic_launcher).setProgress(0, 0, true);
        // A shared counter gives each import its own notification id, so concurrent imports do not
        // overwrite each other's notifications.
        final int notificationId = CyderenApplication.requestCounter.incrementAndGet();
        activity.notificationManager.notify(notificationId, builder.getNotification());

        // The download runs on a plain thread that is not tied to this activity's lifecycle.
        new Thread(new DictionaryDownloadTask(activity, dictionaryId, position1, builder, dictionaryName, dictionaryDescription, notificationId)).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // With no billing helper, no result is handled at all, including the file picker's.
        if (CyderenApplication.billingHelper == null) return;
        // Purchase results are consumed here first and never reach the picker handling.
        if (CyderenApplication.billingHelper.handleResult(requestCode, resultCode, intent)) return;

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_PICK_FILE) {
                // A cancelled pick, or one without data, leaves the activity open.
                if (resultCode == RESULT_OK && intent.getData() != null) {
                    final Notification.Builder builder = new Notification.Builder(this);
                    Uri uri = intent.getData();
                    String dictionaryName = null;
                    // For content URIs, the provider's display name becomes the dictionary name.
                    if (uri.getScheme().equals("content")) {
                        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                        try {
                            if (returnCursor != null && returnCursor.moveToFirst()) {
                                dictionaryName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        } finally {
                            if (returnCursor != null) returnCursor.close();
                        }
                    }
                    // Fallback is the last path segment, e.g. "/storage/words.apkg" gives
                    // "words.apkg"; a path without a slash is used whole.
                    if (dictionaryName == null) {
                        dictionaryName = uri.getPath();
                        int cut = dictionaryName.lastIndexOf('/');
                        if (cut != -1) {
                            dictionaryName = dictionaryName.substring(cut + 1);
                        }
                    }

                    HashMap<String, String> analyticsParams = new HashMap<>();
                    analyticsParams.put("File name", dictionaryName);
                    Analytics.logEvent("Import file", analyticsParams);

                    builder.setContentTitle(getString(R.string.importingDictionary, dictionaryName))
                            .setContentText(getString(R.string.importing))
                            .setSmallIcon(R.drawable.ic_launcher).setProgress(0, 0, true);
                    final int notificationId = CyderenApplication.requestCounter.incrementAndGet();
                    notificationManager.notify(notificationId, builder.getNotification());

                    // The toast is shown at the top, 120 pixels down. The activity finishes right
                    // after this, which leaves the toast and the notification as the only
                    // feedback.
                    final Toast toast = Toast.makeText(this, getString(R.string.importingDictionary, dictionaryName), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 120);
                    toast.show();

                    // Final copy so the anonymous Runnable can capture the name.
                    final String name = dictionaryName;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Sets the failure text, stops the progress bar and enables
                                // auto-cancel before any attempt, so every later notify, including
                                // the one in the catch block, shows a finished state. The success
                                // branches replace the text and add the tap target.
                                builder.setContentText(getString(R.string.dictionaryNotImported))
                                        .setProgress(0, 0, false).setAutoCancel(true);
                                InputStream inputStream = getContentResolver().openInputStream(intent.getData());

                                Long result;
                                // Formats are tried in a fixed order: Anki package, then XML
                                // dictionary, then plain text notes. A result of 0 moves on to the
                                // next format. The stream is closed and reopened before each new
                                // attempt because the previous importer has already read from it.
                                if ((result = DeckImportUtils.importAnkiPackage(dbHelper, inputStream, getApplicationContext(), name)) == 0) {
                                    inputStream.close();
                                    inputStream = getContentResolver().openInputStream(intent.getData());
                                    if ((result = DeckImportUtils.importXmlDictionary(dbHelper, inputStream)) == 0) {
                                        inputStream.close();
                                        inputStream = getContentResolver().openInputStream(intent.getData());
                                        // The text import decodes the file as UTF-8, and its count
                                        // is the first element of the returned pair.
                                        result = (Long) DeckImportUtils.importTextNotes(dbHelper, new BufferedReader(new InputStreamReader(inputStream, "UTF-8")), null, false).first;
                                        if (result == 0) {
                                            builder.setContentText(getString(R.string.dictionaryNotImported));
                                        } else {
                                            builder.setContentText(getString(R.string.dictionaryImported))
                                                    .setContentIntent(listDictionariesIntent);
                                        }
                                    } else {
                                        builder.setContentText(getString(R.string.tutorDictionaryImported))
                                                .setContentIntent(listDictionariesIntent);
                                    }
                                } else {
                                    builder.setContentText(getString(R.string.ankiDictionaryImported))
                                            .setContentIntent(listDictionariesIntent);
                                }
                                inputStream.close();
                                // Re-posting under the same id replaces the indeterminate progress
                                // notification with the outcome.
                                notificationManager.notify(notificationId, builder.getNotification());

                                // After a completed attempt, even one that imported nothing, this
                                // bumps the shared pending counter and broadcasts
                                // GET_DICTIONARIES. This activity itself registers only for the
                                // remote-list action.
                                CyderenApplication.pendingCount.incrementAndGet();
                                LocalBroadcastManager.getInstance(ImportDictionariesActivity.this).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                builder.setContentText(getString(R.string.dictionaryNotImported));
                                notificationManager.notify(notificationId, builder.getNotification());
                            }
                        }
                    }).start();

                    // Finishes without waiting for the worker thread.
                    finish();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the flags so that rows bound before the loader delivers its result still
            // have their enabled state.
            enabledDictionaries = (List<Boolean>) savedInstanceState.getSerializable("ENABLED_DICTIONARY");
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping a success notification opens ListDictionariesActivity. FLAG_UPDATE_CURRENT
        // reuses any existing pending intent with request code 0.
        listDictionariesIntent = PendingIntent.getActivity(this, 0, new Intent(this, ListDictionariesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        dbHelper = CyderenApplication.database;
        setContentView(R.layout.list_remote_dictionaries);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        dictionariesListView = (ListView) findViewById(R.id.dictionariesListView);
        refreshButton = (Button) findViewById(R.id.refresh);
        emptyMessageView = (TextView) findViewById(R.id.noDictionaries);
        // The empty view shows emptyMessageView, whose text the loader callbacks switch between a
        // fetching message and a failure message.
        dictionariesListView.setEmptyView(findViewById(R.id.noDictionaries));

        // Maps four columns to four views. The cursor stays null until the loader delivers. The
        // "hash" column is bound to the showMenu view, and the binder turns that view into a popup
        // trigger instead of setting text on it.
        dictionariesAdapter = new SimpleCursorAdapter(this, R.layout.remote_dictionary_item, null, new String[] {
                "name", "description", "locale", "hash"
        }, new int[] {
                R.id.nameTextView, R.id.descriptionTextView, R.id.languageTextView, R.id.showMenu
        }, 0);


        // Returns true only for the hash column. For every other column it returns false after
        // adjusting visibility or the enabled state, so the adapter still sets the text.
        dictionariesAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // An empty or null description hides its view instead of leaving a blank line.
                if (columnIndex == cursor.getColumnIndex("description")) {
                    if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("description")))) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                // The locale works as a section header: it is shown only on the first row of each
                // run of equal locales. For example, locales English, English, Russian show the
                // label on rows 0 and 2. The cursor is moved back to curPos because the adapter
                // goes on binding this row.
                if (columnIndex == cursor.getColumnIndex("locale")) {
                    int curPos = cursor.getPosition();
                    if (curPos > 0) {
                        String curLocale = cursor.getString(cursor.getColumnIndex("locale"));
                        cursor.moveToPosition(curPos - 1);
                        String prevLocale = cursor.getString(cursor.getColumnIndex("locale"));
                        cursor.moveToPosition(curPos);
                        if (curLocale.equals(prevLocale)) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Every column except locale takes its enabled state from enabledDictionaries,
                    // indexed by _id. queryCursor sets _id to the row index, so _id matches the
                    // list position.
                    int selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
                    view.setEnabled(enabledDictionaries.get(selectedId));
                }

                if (columnIndex == cursor.getColumnIndex("hash")) {
                    ImportDictionariesActivity activity = ImportDictionariesActivity.this;

                    // A fresh popup is built on every bind and stored in the view's tag. The click
                    // handler reads it from the tag, so a recycled view always opens the menu of
                    // the row it currently shows.
                    PopupMenu menu = new PopupMenu(activity, view);
                    Menu menuRoot = menu.getMenu();
                    Dictionary deck = activity.dbHelper.readDictionary(cursor);

                    int pos = cursor.getPosition();
                    MenuInflater menuInflater = menu.getMenuInflater();
                    menuInflater.inflate(R.menu.remote_dictionary, menuRoot);

                    menuRoot.findItem(R.id.name).setTitle(deck.getTitle());

                    // The listener gets the row position so a menu action can act on that row.
                    menu.setOnMenuItemClickListener(new ImportDictionaryMenuListener(activity, view, pos));

                    view.setTag(menu);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu menu = (PopupMenu) v.getTag();
                            menu.show();
                        }
                    });
                    // Returning true stops the adapter from writing the hash value, always 0, as
                    // text into the menu button.
                    return true;
                }

                return false;
            }
        });
        dictionariesListView.setAdapter(dictionariesAdapter);


        dictionariesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Acts only while the name view is enabled, so each row can start at most one
                // import per load. Clearing the flag as well keeps the row disabled when it is
                // rebound.
                if (view.findViewById(R.id.nameTextView).isEnabled()) {
                    view.findViewById(R.id.nameTextView).setEnabled(false);
                    view.findViewById(R.id.descriptionTextView).setEnabled(false);
                    view.findViewById(R.id.showMenu).setEnabled(false);

                    enabledDictionaries.set(position, false);
                    importDictionary(ImportDictionariesActivity.this, position);
                }
            }
        });
        loaderCallbacks = new LoaderManager.LoaderCallbacks() {
                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    // queryCursor does the network and database work and returns the cursor that
                    // onLoadFinished receives.
                    AbstractCursorLoader loader = new AbstractCursorLoader(ImportDictionariesActivity.this) {
                        @Override
                        public Cursor queryCursor() {
                            // Get dictionaries from Google Drive, retrying while the list is empty
                            BufferedReader bufferedReader = null;
                            List<Dictionary> dictionaries = null;
                            // Makes up to four attempts: retries reaches 4 after the fourth one,
                            // and the loop stops. There is no delay between attempts, and an empty
                            // but successful catalogue also triggers a retry.
                            int retries = 0;
                            do {
                                // Reset on each attempt, so a failed attempt counts as an empty
                                // list.
                                dictionaries = new ArrayList<>();
                                // The URL is rebuilt from the current driveFolderId, so a language
                                // switch takes effect on the next load.
                                String url = CyderenApplication.catalogueUrl(ImportDictionariesActivity.this, CyderenApplication.driveFolderId);
                                HttpURLConnection urlConnection = null;
                                try {
                                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                                    // Closes the connection after each request, disables caching
                                    // and limits the connect phase to 30 seconds.
                                    urlConnection.setRequestProperty("connection", "close");
                                    urlConnection.setUseCaches(false);
                                    urlConnection.setConnectTimeout(30000);
                                    urlConnection.connect();
                                    InputStream inputStream = urlConnection.getInputStream();

                                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                    dictionaries = DeckImportUtils.parseEntries(bufferedReader);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (bufferedReader != null) {
                                        try {
                                            bufferedReader.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (urlConnection != null) {
                                        urlConnection.disconnect();
                                    }
                                }
                                retries += 1;
                            } while (dictionaries.size() == 0 && retries <= 3);
                            // Place deck in a cursor
                            MatrixCursor cursor = new MatrixCursor(new String[]{ BaseColumns._ID, "name", "description", "googleDriveId", "iteration", "state", "locale", "gold", "hash" });
                            // Rebuilt in step with the rows, so index i always describes row i.
                            enabledDictionaries = new ArrayList<>();

                            for (int id = 0; id < dictionaries.size(); id += 1) {
                                Dictionary dictionary = dictionaries.get(id);
                                Log.d("cyderen.DatabaseHelper", "getDictionaryByGoogleDriveId: SELECT * FROM dictionaries WHERE googleDriveId=?, " + dictionary.googleDriveId);
                                // One query per entry checks for a local dictionary with the same
                                // googleDriveId. A match makes the row's flag false, which shows
                                // the row as disabled.
                                Cursor presentCursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM dictionaries WHERE googleDriveId=?", new String[]{ String.valueOf(dictionary.googleDriveId) });
                                Dictionary presentDeck = presentCursor.moveToNext() ? dbHelper.readDictionary(presentCursor) : null;
                                presentCursor.close();
                                // The row follows the column order declared above: _id is the
                                // index, iteration and state are fixed values, the locale holds
                                // its display name, gold holds the entry's position, and hash is
                                // 0.
                                cursor.addRow(new Object[]{ id, dictionary.name, dictionary.description, dictionary.googleDriveId, 0, "LEARNING", dictionary.locale.getDisplayName(), dictionary.position, 0 });
                                enabledDictionaries.add(presentDeck == null);
                            }

                            return cursor;
                        }
                    };
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader loader, Object o) {
                    Cursor data = (Cursor) o;
                    // Zero rows after all the retries shows the refresh button and the failure
                    // text. Otherwise the button is hidden, and the text is reset to the fetching
                    // message for the next load.
                    dictionariesAdapter.swapCursor(data);
                    if (data.getCount() == 0) {
                        refreshButton.setVisibility(View.VISIBLE);
                        emptyMessageView.setText(R.string.cantFetchDictionariesList);
                    } else {
                        refreshButton.setVisibility(View.GONE);
                        emptyMessageView.setText(R.string.fetchingDictionariesList);
                    }
                }

                @Override
                public void onLoaderReset(Loader loader) {
                    // On reset the adapter drops its cursor and the screen shows the failure state
                    // with a refresh button.
                    dictionariesAdapter.swapCursor(null);
                    refreshButton.setVisibility(View.VISIBLE);
                    emptyMessageView.setText(R.string.cantFetchDictionariesList);
                }
            };
        // restartLoader discards any earlier load under this id; refreshReceiver uses the same id
        // and callbacks.
        getLoaderManager().restartLoader(1710336454, null, loaderCallbacks);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.setVisibility(View.GONE);
                emptyMessageView.setText(R.string.fetchingDictionariesList);
                // The refresh goes through a local broadcast, so refreshReceiver handles it, and
                // only while the activity is resumed.
                LocalBroadcastManager.getInstance(ImportDictionariesActivity.this).sendBroadcast(new Intent("com.example.cyderen.GET_REMOTE_DICTIONARIES"));
            }
        });

        findViewById(R.id.importLocalDictionary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Importing a local file requires CyderenApplication.ready. Otherwise the tap is
                // logged and the purchase dialog is shown.
                if (!CyderenApplication.ready) {
                    HashMap<String, String> analyticsParams = new HashMap<>();
                    analyticsParams.put("Source", "Import local dictionary");
                    Analytics.logEvent("Purchase full version", analyticsParams);

                    CyderenApplication.showPurchaseDialog(ImportDictionariesActivity.this);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is accepted because the format is detected later by trying
                    // each importer in turn.
                    intent.setType("*/*");
                    startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
                }
            }
        });

        findViewById(R.id.goToVK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent vkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/dictionaries"));
                startActivity(vkIntent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.import_dictionaries, menu);

        // Checks whichever of the two language items matches the current folder id; any other id
        // leaves both unchecked.
        if (CyderenApplication.driveFolderId.equals("0B7550BOnPQTgWnRQVU9XLXJoUmc")) {
            menu.findItem(R.id.russian).setChecked(true);
        } else if (CyderenApplication.driveFolderId.equals("0B7550BOnPQTgU0RmTGlfZzFCYTQ")) {
            menu.findItem(R.id.english).setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.english:
            case R.id.russian:
                // Switching language updates the shared folder id, clears the list and requests a
                // reload; the new load reads the updated id.
                item.setChecked(true);
                switch (item.getItemId()) {
                case R.id.english:
                    CyderenApplication.driveFolderId = "0B7550BOnPQTgU0RmTGlfZzFCYTQ";
                    break;
                case R.id.russian:
                    CyderenApplication.driveFolderId = "0B7550BOnPQTgWnRQVU9XLXJoUmc";
                    break;
                default:
                    // ignore
                }
                refreshButton.setVisibility(View.GONE);
                emptyMessageView.setText(R.string.fetchingDictionariesList);
                dictionariesAdapter.swapCursor(null);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.cyderen.GET_REMOTE_DICTIONARIES"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause means refresh broadcasts sent while the activity is not in the
        // foreground are dropped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.example.cyderen.GET_REMOTE_DICTIONARIES"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast requires an ArrayList, which is what every assignment in this class produces.
        outState.putSerializable("ENABLED_DICTIONARY", (ArrayList<Boolean>) enabledDictionaries);
    }

    /**
     * Each refresh broadcast restarts the loader with the same id and callbacks, which starts a
     * fresh catalogue download.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(1710336454, null, loaderCallbacks);
        }
    };

}
