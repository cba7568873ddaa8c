/*
 * Sets up a sentence-completion exercise from a caption sentence and candidate entries, each
 * candidate with a selection flag.
 */
package app.vocabulary.exercise;

import app.vocabulary.Caption;
import app.vocabulary.Entry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class CompleteSentenceTask extends SimilarEntriesTask implements Serializable {
    public boolean[] selected;
    public Caption sentence;
    public List<Entry> variants;

    @Override
    public String getTitle() {
        return "Complete sentence";
    }

    /**
     * Always builds a forward task without transcription. Only the exam flag is
     * caller-chosen.
     */
    public CompleteSentenceTask(Entry entry, Caption sentence, boolean exam, List<Entry> variants) {
        super(entry, false, false, exam);
        // Rejects an empty candidate list before the flag array is sized from it.
        if (variants.size() == 0)
            throw new IllegalArgumentException("VARIANTS shouldn't be null or empty");
        this.variants = variants;

        // There is one flag per variant, matched by index, and all flags start true.
        selected = new boolean[variants.size()];
        Arrays.fill(selected, true);

        // The sentence is stored without checks.
        this.sentence = sentence;
    }
}
