/*
 * Builds a letter-composition exercise. The answer text is lowercased, the combining dot above and
 * the listed punctuation are removed, and the rest is split into single characters and shuffled
 * into a pile. getMaskedText shows the answer with unrevealed letters as underscores.
 */
package app.vocabulary.exercise;

import app.vocabulary.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Force user to write the word from scratch,
 * presenting him with the pile of letters to choose from.
 */
public class ComposeTask extends Task implements Serializable {
    public boolean[] available;
    public boolean[] placed;
    public int revealed;
    public boolean showHints = true;

    public List<String> letters;

    @Override
    public String getTitle() {
        return "Compose";
    }

    /**
     * The base is always given reverse=true, so the letters come from the transcription or the word.
     */
    public ComposeTask(Entry entry, boolean useTranscription, boolean exam) {
        super(entry, true, useTranscription, exam);

        revealed = 0;

        List<String> letters = new ArrayList<>();
        String text;

        if (reverse) {
            text = useTranscription ? entry.getTranscription() : entry.word;
        } else {
            text = entry.definition;
        }

        // Lowercasing comes before the dot is removed. In a non-Turkish default locale, "İ"
        // lowercases to "i" plus U+0307, so only "i" enters the pile.
        text = text.toLowerCase().replace("\u0307", ""); // Ignore combining dot above
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);

            // Characters in this set stay out of the pile, so "it's ok" gives the five letters i,
            // t, s, o, k.
            if (" ,.!?¡¿()';:…-–—\"«»".indexOf(c) == -1) {
                letters.add(String.valueOf(c));
            }
        }
        Collections.shuffle(letters);
        this.letters = letters;

        // Both flag arrays are sized to the pile and index-aligned with letters.
        available = new boolean[letters.size()];
        Arrays.fill(available, true);

        placed = new boolean[this.letters.size()];
        Arrays.fill(placed, true);
    }

    public String getMaskedText() {
        String text;
        StringBuilder sb = new StringBuilder();

        if (reverse) {
            text = useTranscription ? entry.getTranscription() : entry.word;
        } else {
            text = entry.definition;
        }

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);

            // Characters before index revealed, and listed punctuation, show as they are; all
            // others become underscores. For example, revealed=1 turns "cat" into "c__".
            if (i >= revealed && " ,.!?¡¿()';:…-–—\"«»".indexOf(c) == -1) {
                sb.append("_");
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }
}
