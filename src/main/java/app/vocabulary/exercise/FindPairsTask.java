/*
 * Each column's availability flags are index-aligned with that column's own list. The two
 * selection indexes start at -1.
 */
package app.vocabulary.exercise;

import app.vocabulary.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exercise for matching entries between two columns: the original list
 * and a shuffled copy of it. Matched entries are marked unavailable in their column.
 */
public class FindPairsTask extends SimilarEntriesTask implements Serializable {
    public List<Entry> entries;
    public List<Entry> shuffledEntries;

    public boolean[] leftAvailable;
    public boolean[] rightAvailable;

    public int firstSelected = -1;
    public int secondSelected = -1;

    public FindPairsTask(List<Entry> entries, boolean reverse, boolean useTranscription, boolean exam) {
        // The first entry serves as the base entry. An empty list passes null, which the base
        // constructor rejects with an IllegalArgumentException.
        super(entries.size() > 0 ? entries.get(0) : null, reverse, useTranscription, exam);
        this.entries = entries;

        // Only a separate copy is shuffled, so the left column keeps the caller's order.
        shuffledEntries = new ArrayList<>(entries);
        Collections.shuffle(shuffledEntries);

        leftAvailable = new boolean[entries.size()];
        Arrays.fill(leftAvailable, true);

        rightAvailable = new boolean[shuffledEntries.size()];
        Arrays.fill(rightAvailable, true);
    }

    public List<Entry> getLeftEntries() {
        return Collections.unmodifiableList(entries);
    }

    public List<Entry> getRightEntries() {
        return Collections.unmodifiableList(shuffledEntries);
    }

    /**
     * The row is found with indexOf, which uses Entry.equals and so matches by entryId. An entry
     * not in the list gives index -1 and throws ArrayIndexOutOfBoundsException.
     */
    public void removeLeft(Entry entry) {
        leftAvailable[entries.indexOf(entry)] = false;
    }

    public void removeRight(Entry entry) {
        rightAvailable[shuffledEntries.indexOf(entry)] = false;
    }

    @Override
    public String getTitle() {
        return "Find pairs";
    }
}
