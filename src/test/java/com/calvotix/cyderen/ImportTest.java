/*
 * Runs each import path end to end through the catalogue screen: the catalogue list fetched from
 * local servers, pack downloads, and text, apkg and XML files handed back from the file picker.
 * Every test first serves stubs/catalogue and points the catalogueUrl setting at it. A test can
 * start further servers, and all of them are stopped afterwards. Imports run on other threads and
 * report through notifications, so the tests wait on notification texts, then read the database
 * through helpers that format dictionaries and entries for comparison.
 */
package com.calvotix.cyderen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.DeckImportUtils;
import app.vocabulary.Caption;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import com.calvotix.cyderen.activities.ImportDictionariesActivity;
import com.calvotix.cyderen.activities.ListDictionariesActivity;
import com.calvotix.cyderen.stubs.CatalogueServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest extends AppTestSupport {

    /**
     * Holds the picked files and extra catalogue folders, which are removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Tracks every server started, including the extra ones a test starts, so stopServers can stop
     * them all.
     */
    private final List<CatalogueServer> servers = new ArrayList<>();

    @Before
    public void serveCatalogue() throws IOException {
        serve(new File("stubs/catalogue"));
    }

    @After
    public void stopServers() {
        for (CatalogueServer server : servers) server.stop();
    }

    @Test
    public void browsesTheCatalogueByLanguageAndRefreshesAfterAFailure() throws IOException {
        File dir = tmp.newFolder();
        // This list has two Spanish packs under one language line and one German pack; the second
        // file is copied unchanged from stubs/catalogue.
        Files.write(new File(dir, "0B7550BOnPQTgU0RmTGlfZzFCYTQ.txt").toPath(), ("es\n\nSpanish basics — Food\npack-es-basic\n2\n\n"
                + "Spanish verbs\npack-es-verbs\n1\n\nde\n\nGerman basics — Home\npack-de-basic\n1\n").getBytes(UTF_8));
        Files.copy(new File("stubs/catalogue/0B7550BOnPQTgWnRQVU9XLXJoUmc.txt").toPath(), new File(dir, "0B7550BOnPQTgWnRQVU9XLXJoUmc.txt").toPath());
        String url = serve(dir);
        // The URL is a template with "%s"; putting "missing" in its place asks for a list the
        // server lacks, so the first fetch fails.
        setCatalogueUrl(url.replace("%s", "missing"));
        ListDictionariesActivity main = startMain();
        // A dictionary already holding the German pack id, created before the catalogue opens,
        // marks that row as already imported.
        CyderenApplication.database.createDictionary("Zuhause", null, "pack-de-basic", Locale.GERMAN, false);

        ImportDictionariesActivity activity = openCatalogue(main);
        waitFor(() -> activity.refreshButton.getVisibility() == View.VISIBLE);
        // A failed fetch shows the error text and the refresh button.
        assertEquals(activity.getString(R.string.cantFetchDictionariesList), activity.emptyMessageView.getText().toString());

        setCatalogueUrl(url);
        // With the URL restored, the refresh fetches again and the button goes away.
        activity.refreshButton.performClick();
        waitFor(() -> activity.dictionariesAdapter.getCount() == 3);
        assertEquals(View.GONE, activity.refreshButton.getVisibility());
        // Only the first row of a language group shows the language, so the second Spanish row
        // hides it. The German row is disabled because its pack is already in the database.
        assertRow(activity, 0, "Spanish", "Spanish basics", true);
        assertRow(activity, 1, null, "Spanish verbs", true);
        assertRow(activity, 2, "German", "German basics", false);

        // The Russian menu item loads a different list, which holds one English row.
        shadowOf(activity).clickMenuItem(R.id.russian);
        waitFor(() -> activity.dictionariesAdapter.getCount() == 1);
        assertRow(activity, 0, "English", "Английский для начинающих", true);
    }

    @Test
    public void importsACataloguePackWithFreeAndGoldDictionaries() {
        ListDictionariesActivity main = startMain();
        ImportDictionariesActivity activity = openCatalogue(main);
        // The default catalogue lists two packs.
        waitFor(() -> activity.dictionariesAdapter.getCount() == 2);

        // One pack starts from a tap on its row and the other from its row menu, and both must
        // report success before the database is read.
        activity.dictionariesListView.performItemClick(row(activity.dictionariesListView, 0), 0, 0);
        tapRowMenu(row(activity.dictionariesListView, 1), R.id.download);
        waitFor(() -> notifications(activity, R.string.dictionaryPackImported) == 2);

        assertNotNull(CyderenApplication.database.getPackByGoogleDriveId("pack-es-basic"));
        assertNotNull(CyderenApplication.database.getPackByGoogleDriveId("pack-de-basic"));
        // Dictionaries from both packs, each with the gold flag its pack gave it; the helper sorts
        // them because the downloads run in parallel.
        assertEquals(Arrays.asList("Comida false", "Familia false", "Verbos true", "Zeit true", "Zuhause false"), importedDictionaries());
        assertEquals("el pan — bread | Compramos pan en la panadería — We buy bread at the bakery",
                entries(dictionaryNamed("Comida")).get(1));
        // The launcher's list picks up the new dictionaries on its own, and both catalogue rows
        // are disabled once imported.
        waitFor(() -> main.dictionariesAdapter.getCount() == 6);
        for (int position = 0; position < 2; position++) {
            assertEquals(false, row(activity.dictionariesListView, position).findViewById(R.id.nameTextView).isEnabled());
        }
    }

    @Test
    public void importsTextNotesPickedAfterTheFullVersionCheck() throws IOException {
        ImportDictionariesActivity activity = openCatalogue(startMain());
        // In the free version the local import button shows the full-version dialog and starts no
        // picker, so the test answers the picker itself.
        activity.findViewById(R.id.importLocalDictionary).performClick();
        assertEquals(activity.getString(R.string.fullVersion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        File file = tmp.newFile("kitchen.txt");
        // ";" splits the definition into two entries, and the example line attaches only to the
        // last of them, desk, as the expected list shows.
        Files.write(file.toPath(), "Küche—Kitchen words\nde\n\nder Tisch\n[tɪʃ]\ntable;desk\nDer Tisch ist neu—The table is new\n\ndie Tasse\ncup\n".getBytes(UTF_8));
        pick(activity, Uri.fromFile(file), R.string.dictionaryImported);
        long id = dictionaryNamed("Küche");
        assertEquals(Locale.GERMAN, CyderenApplication.database.getDictionary(id).locale);
        assertEquals(Arrays.asList("der Tisch [tɪʃ] — table", "der Tisch [tɪʃ] — desk | Der Tisch ist neu — The table is new", "die Tasse — cup"), entries(id));
    }

    @Test
    public void importsAnAnkiPackage() throws IOException {
        // Builds a minimal collection: a col table whose decks JSON names a default deck and a
        // second deck, and notes whose fields are joined by U+001F.
        File collection = new File(tmp.getRoot(), "collection.anki2");
        SQLiteDatabase anki = SQLiteDatabase.openOrCreateDatabase(collection, null);
        anki.execSQL("CREATE TABLE col (decks TEXT)");
        anki.execSQL("CREATE TABLE notes (flds TEXT)");
        anki.execSQL("INSERT INTO col (decks) VALUES (?)", new Object[]{"{\"1\": {\"name\": \"Default\"}, \"2\": {\"name\": \"Caf\\u00e9 words\"}}"});
        // The fields carry HTML tags and a sound reference, and each example uses " - " between
        // its halves; the expected entries have all of these cleaned and split.
        for (String flds : new String[]{"cat\u001F<b>кошка</b> [sound:cat.mp3]\u001FThe cat sleeps - Кошка спит",
                "dog\u001F<div>собака</div>\u001FI walk my dog - Я гуляю с собакой"}) {
            anki.execSQL("INSERT INTO notes (flds) VALUES (?)", new Object[]{flds});
        }
        anki.close();
        File apkg = tmp.newFile("words.apkg");
        // The collection is zipped under its own name as words.apkg.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apkg))) {
            zip.putNextEntry(new ZipEntry("collection.anki2"));
            zip.write(Files.readAllBytes(collection.toPath()));
            zip.closeEntry();
        }

        // Handed back as a phone's picker does: a content Uri that a provider serves as a file descriptor.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        pick(openCatalogue(startMain()), Uri.parse("content://" + PickedFiles.AUTHORITY + apkg.getAbsolutePath()), R.string.ankiDictionaryImported);
        // The dictionary takes its name from the deck that is not Default, with the escaped
        // character decoded.
        assertEquals(Arrays.asList("cat — кошка | The cat sleeps — Кошка спит", "dog — собака | I walk my dog — Я гуляю с собакой"),
                entries(dictionaryNamed("Café words")));
    }

    @Test
    public void importsAnXmlTutorDictionary() throws IOException {
        File file = tmp.newFile("tutor.xml");
        // Format version 2, with sourceLanguageId 1033 expected to give English and a
        // transcription in the legacy character set expected to come out as IPA.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<dictionary formatVersion=\"2\" title=\"Tutor words\" sourceLanguageId=\"1033\">"
                + "<card><word>house</word><meaning transcription=\"\u0406\u00b5\u040c\u00a9\">"
                + "<translations><word>дом</word></translations>"
                + "<examples><example>my house—мой дом</example></examples></meaning></card>"
                + "</dictionary>").getBytes(UTF_8));

        pick(openCatalogue(startMain()), Uri.fromFile(file), R.string.tutorDictionaryImported);
        long id = dictionaryNamed("Tutor words");
        assertEquals(Locale.ENGLISH, CyderenApplication.database.getDictionary(id).locale);
        assertEquals(Arrays.asList("house [haʊs] — дом | my house — мой дом"), entries(id));
    }

    /** Starts a catalogue server on the folder and points the app's setting at it. */
    private String serve(File dir) throws IOException {
        // Starts a server on the folder, makes its URL template the current catalogueUrl, and
        // returns the template so a test can alter it.
        CatalogueServer server = new CatalogueServer(dir);
        server.start();
        servers.add(server);
        setCatalogueUrl(server.urlTemplate());
        return server.urlTemplate();
    }

    private static void setCatalogueUrl(String url) {
        // commit() writes synchronously, so the setting is in place before the next screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("catalogueUrl", url).commit();
    }

    private static ImportDictionariesActivity openCatalogue(ListDictionariesActivity main) {
        shadowOf(main).clickMenuItem(R.id.importDictionaries);
        return startNext(main, ImportDictionariesActivity.class);
    }

    /** Answers the file picker with the file's Uri and checks the import's result notification. */
    private static void pick(ImportDictionariesActivity activity, Uri uri, int resultText) {
        // Calls onActivityResult directly with the activity's own request code, as the picker
        // would; no picker activity is started.
        activity.onActivityResult(ImportDictionariesActivity.REQUEST_CODE_PICK_FILE, Activity.RESULT_OK, new Intent().setData(uri));
        try {
            waitFor(() -> notifications(activity, resultText) == 1);
        } catch (AssertionError notReached) {
            // The import thread sets the failure text first, so only a wait can tell it from the end.
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // In the failure path only the first notification is compared, so the failed assertion
            // shows the text the import actually left.
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(activity.getString(resultText), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    }

    /** A picker's document provider: serves the file at the Uri's path as a file descriptor. */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "com.calvotix.cyderen.test.picked";

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // In the apkg test the Uri path is the file's absolute path, opened read-only; the
            // other provider methods return nothing.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static int notifications(Activity activity, int text) {
        // Counts the notifications whose text equals the string resource, so a test can wait for
        // an exact number of successes.
        int count = 0;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (activity.getString(text).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) count++;
        }
        return count;
    }

    private static void assertRow(ImportDictionariesActivity activity, int position, String language, String name, boolean enabled) {
        View row = row(activity.dictionariesListView, position);
        TextView languageView = row.findViewById(R.id.languageTextView);
        // A null language means the language view must be hidden; otherwise the view must show
        // that text.
        assertEquals(language == null ? View.GONE : View.VISIBLE, languageView.getVisibility());
        if (language != null) assertEquals(language, languageView.getText().toString());
        assertEquals(name, ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(enabled, row.findViewById(R.id.nameTextView).isEnabled());
    }

    /** "name gold" for each dictionary imported from a pack, sorted (the packs download in parallel). */
    private static List<String> importedDictionaries() {
        List<String> result = new ArrayList<>();
        Cursor cursor = CyderenApplication.database.getAllDictionaries();
        while (cursor.moveToNext()) {
            Dictionary dictionary = CyderenApplication.database.readDictionary(cursor);
            // Only dictionaries with a googleDriveId come from packs.
            if (dictionary.googleDriveId != null) result.add(dictionary.name + " " + dictionary.active);
        }
        cursor.close();
        Collections.sort(result);
        return result;
    }

    private static long dictionaryNamed(String name) {
        // Returns the id of the last dictionary with the name, or -1 when none has it; column 0 is
        // read as the id.
        long id = -1;
        Cursor cursor = CyderenApplication.database.getAllDictionaries();
        while (cursor.moveToNext()) {
            if (name.equals(cursor.getString(cursor.getColumnIndex("name")))) id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /** "word [transcription] — definition | usage — translation" for each entry. */
    private static List<String> entries(long dictionaryId) {
        List<String> result = new ArrayList<>();
        Cursor cursor = CyderenApplication.database.getAllEntries(dictionaryId);
        // Walks the entries in the database's order and appends each card from getCardsForNote
        // after the entry's own text.
        while (cursor.moveToNext()) {
            Entry entry = CyderenApplication.database.readEntry(cursor);
            String text = entry.word + (entry.getTranscription() == null ? "" : " [" + entry.getTranscription() + "]") + " — " + entry.definition;
            for (Caption usage : DeckImportUtils.getCardsForNote(entry.entryId, CyderenApplication.database)) text += " | " + usage;
            result.add(text);
        }
        cursor.close();
        return result;
    }
}
