/*
 * Sets up a choose-variant exercise over a non-empty list of candidate entries, keeping one
 * selection flag per candidate.
 */
package app.vocabulary.exercise;

import app.vocabulary.Entry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Exercise for choosing the correct variant among several entries.
 */
public class ChooseVariantTask extends SimilarEntriesTask implements Serializable {
    public boolean[] selected;
    public List<Entry> variants;

    @Override
    public String getTitle() {
        return "Choose variant";
    }

    public ChooseVariantTask(Entry entry, boolean reverse, boolean useTranscription, boolean exam, List<Entry> variants) {
        super(entry, reverse, useTranscription, exam);
        // An empty list throws here, before any flags are built.
        if (variants.size() == 0)
            throw new IllegalArgumentException("VARIANTS shouldn't be null or empty");
        this.variants = variants;

        // The flags are index-aligned with variants and all start true, so every candidate begins
        // selected.
        selected = new boolean[variants.size()];
        Arrays.fill(selected, true);
    }
}
