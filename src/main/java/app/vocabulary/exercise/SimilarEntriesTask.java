package app.vocabulary.exercise;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvotix.cyderen.CyderenApplication;

import app.calendar.DatabaseHelper;
import app.calendar.Teacher;
import app.vocabulary.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class SimilarEntriesTask extends Task implements Serializable {
    public SimilarEntriesTask(Entry entry, boolean reverse, boolean useTranscription, boolean exam) {
        super(entry, reverse, useTranscription, exam);
    }

    /**
     * Looks for entries of the current entry's dictionary that exactly match the given
     * word, definition and transcription, and increments their correct count.
     * If none match, decrements correct count for entries whose definition, word
     * and/or transcription are the same.
     *
     * @return True if exact entry has been found, false otherwise.
     * @see {@link Entry#correctCount}
     */
    public boolean findSimilarEntries(String word, String definition, String transcription) {
        DatabaseHelper database = CyderenApplication.database;

        boolean result;
        ArrayList<Entry> entries;

        // First pass. It looks for entries matching all three values at once in the same
        // dictionary.
        entries = (ArrayList) database.findExactEntries(entry.dictionaryId, word, definition, transcription);

        // 1. Execute query in database to find entries that match word, transcription,
        // and definition.
        if (entries.size() > 0) {
            // This loop variable shadows the task's entry field; inside the loop, entry means each
            // matched row.
            for (Entry entry : entries) {
                entry.incrementCorrectCount();

                Teacher.updateEntryState(entry, true);
                database.updateEntry(entry);
            }
            // Adds one learned record per matched entry, so three matches add 3.
            database.addLearnedToStatistics(entries.size());
            result = true;
        } else {
            // 2. Look for similar entries in database
            long dictionaryId = entry.dictionaryId;

            List<String> params = new ArrayList<>();
            params.add(String.valueOf(dictionaryId));
            params.add(definition);

            // AND binds tighter than OR. The final filter is therefore dictionaryId AND
            // (definition OR (word AND transcription)) AND hidden=0, or only the definition when
            // neither word nor transcription is given. A row sharing only the definition still
            // counts as similar.
            String sql =
                    "SELECT * FROM " + "entries" + " "
                            + "WHERE " + "dictionaryId" + "=?"
                            + " AND (" + "definition" + "=?";
            if (word != null || transcription != null) {
                sql += " OR ";
            }

            // Parameters are appended in placeholder order: dictionary, definition, word, then
            // transcription. Adding a clause elsewhere would misalign the bindings.
            if (word != null) {
                sql += "word";
                sql += "=?";

                params.add(word);
            }

            if (transcription != null) {
                if (word != null) {
                    sql += " AND ";
                }

                sql += "transcription";
                sql += "=?";

                params.add(Entry.addBrackets(transcription));
            }

            sql += ")";
            // Hidden entries are never penalised.
            sql += " AND hidden=0";

            Log.d("cyderen.DatabaseHelper",
                    "findSimilarEntries: " + sql);

            SQLiteDatabase db = database.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<Entry> similarEntries = new ArrayList<>();
            while (cursor.moveToNext()) {
                Entry similarEntry = database.readEntry(cursor);
                similarEntries.add(similarEntry);
            }
            // The cursor is closed before any update runs, so reads and writes don't overlap.
            cursor.close();

            // Did not find exact entry, instead found the similar ones.
            result = false;

            // The result stays false even when no similar entry is found. In that case nothing is
            // decremented.
            for (Entry similarEntry : similarEntries) {
                similarEntry.decrementCorrectCount();

                Teacher.updateEntryState(similarEntry, false);
                database.updateEntry(similarEntry);
            }
        }

        return result;
    }
}
