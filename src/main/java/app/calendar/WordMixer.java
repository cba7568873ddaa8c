/*
 * mutate first builds, once per locale, a table of how often each space-padded three-character
 * window occurs in the dictionary words, and caches it in trigramCounts. It then sets aside a
 * leading article, replaces one or two inner letters with letters the table shows in the same
 * neighbourhood, favouring the most common trigrams, and puts back a random article of the same
 * type. The table is read from the database on the calling thread and is shared by every later
 * call on this instance.
 */
package app.calendar;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.vocabulary.Entry;

import com.calvotix.cyderen.CyderenApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Makes a plausible misspelling of a word by swapping one or two letters for ones whose
 * trigrams occur in the locale's dictionary words.
 */
public class WordMixer implements TranslationProvider {
    public Random random;
    /**
     * Cache keyed by locale; a locale's table is built on its first mutate call and is never
     * refreshed afterwards.
     */
    public Map<Locale, Map<String, Integer>> trigramCounts;
    public WordMixer(){
        super();
        this.random = new Random();
        this.trigramCounts = new HashMap<>();
    }
    @Override
    public String mutate(final Locale locale,
                         String text){
        StringBuilder sb = new StringBuilder();
        Map<String, Integer> trigramCounts = this.trigramCounts.get(locale);
        if (trigramCounts == null){
            trigramCounts = new HashMap<>();
            SQLiteDatabase database =
              CyderenApplication.database.getReadableDatabase();
            String query = "SELECT * FROM entries, dictionaries WHERE entries.hidden=0 AND entries.dictionaryId=dictionaries._id AND dictionaries.locale=?";
            Log.d("cyderen.DatabaseHelper", "getEntries: " + query);
            Cursor entryCursor = database.rawQuery(query,
                    new String[]{locale.toString()});
            while (entryCursor.moveToNext()) {
                String word;
                // Chinese and Japanese entries are counted by their bracket-stripped
                // transcription, skipping rows where it is null; others by the word with its
                // article removed.
                if (LocaleUtils.isAsianLocale(locale)) {
                    word = Entry.stripBrackets(
                    entryCursor.getString(entryCursor.getColumnIndex("transcription")));
                    if (word == null){ continue; }
                    word = word.toLowerCase(locale);
                }
                else {
                  word =
                    LocaleUtils.stripArticle(
                      locale,
                      entryCursor.getString(entryCursor.getColumnIndex("word")))
                    .toLowerCase(locale);
                }
                // Spaces mark word edges, so "cat" becomes " cat " and yields " ca", "cat" and "at
                // "; a word of n letters gives n trigrams.
                String paddedWord = " " + word + " ";
                for (int i = 0; i < paddedWord.length() - 3 + 1; i++) {
                    String trigram = paddedWord.substring(i, i + 3);
                    Integer count = trigramCounts.get(trigram);
                    if (count == null) {
                        trigramCounts.put(trigram, 1);
                    }
                    else {
                        trigramCounts.put(trigram, count + 1);
                    }
                }
            }
            entryCursor.close();
            this.trigramCounts.put(locale, trigramCounts);
        }
        List<String> articles = LocaleUtils.getArticles(locale);
        boolean hasArticle = false;
        if (articles != null){
            for (String article : articles) {
                if (text.startsWith(article)) {
                    hasArticle = true;
                    break;
                }
            }
        }
        LocaleUtils.ArticleType articleType = null;
        if (hasArticle){
            Map<LocaleUtils.ArticleType, List<String>> articlesMap =
              LocaleUtils.ARTICLES.get(locale);
            // Finds the first type, in HashMap order, whose list holds the matching prefix; it is
            // needed later to put back an article of the same kind.
            loop: for (LocaleUtils.ArticleType type : articlesMap.keySet()) {
                for (String article : articlesMap.get(type)) {
                    if (text.startsWith(article)) {
                        articleType = type;
                        break loop;
                    }
                }
            }
            text = LocaleUtils.stripArticle(locale, text);
        }

        sb.append(text);
        // Texts shorter than three characters stay unchanged; with an article the mutation runs
        // with chance 3/4, since it is skipped only when both coin flips are false.
        if (sb.length() >= 3 &&
            (!hasArticle || random.nextBoolean() || random.nextBoolean())){
            int badness = 1;
            // badness is 1 with chance 3/4 and 2 with chance 1/4; the 10 tries bound the loop even
            // when no position can change.
            if (random.nextBoolean()){ badness = random.nextInt(2) + 1; }
            int triesLeft = 10;
            int changes = 0;
            while (changes < badness && triesLeft > 0) {
                triesLeft--;
                int lIdx = 1, rIdx = 1;
                final String symbols = " ,.!?¡¿()';:…-–—\"«»";
                // Positions run from 1 to length - 2 so both neighbours exist; for a 5-letter text
                // nextInt(3) + 1 gives 1, 2 or 3.
                int position = random.nextInt(text.length() - 2) + 1;
                // Skips positions already changed in sb and any next to punctuation or a space, so
                // edits stay inside words.
                if (text.charAt(position) != sb.charAt(position) ||
                        symbols.indexOf(text.charAt(position)) > -1 ||
                        symbols.indexOf(text.charAt(position - 1)) > -1 ||
                        symbols.indexOf(text.charAt(position + 1)) > -1) {
                    continue;
                }
                while (position < lIdx) {
                    lIdx--;
                    rIdx++;
                }
                while (position + rIdx >= text.length()) {
                    lIdx++;
                    rIdx--;
                }

                // The lowercase window around position; with lIdx and rIdx both 1 it is three
                // characters, the same shape as the trigram keys.
                String fullText = sb.substring(position - lIdx, position + rIdx + 1).toLowerCase(locale);
                String leftText = sb.substring(position - lIdx, position).toLowerCase(locale);
                String rightText = sb.substring(position + 1, position + rIdx + 1).toLowerCase(locale);
                List<String> matches = new ArrayList<String>();
                // Candidates are other trigrams with the same left and right letters whose middle
                // character is not a symbol.
                for (String trigram : trigramCounts.keySet()) {
                    if (trigram.equals(fullText)) { continue; }
                    if (!trigram.substring(0, lIdx).equals(leftText)) { continue; }
                    if (!trigram.substring(lIdx + 1).equals(rightText)) { continue; }
                    if (symbols.indexOf(trigram.charAt(lIdx)) > -1) { continue; }
                    // The candidate letter is tried in a padded lowercase copy and kept only if
                    // every trigram covering the changed letter, shifted by one for the pad,
                    // already occurs in the table.
                    StringBuilder challenge = new StringBuilder(sb.toString().toLowerCase(locale));
                    challenge.replace(position, position + 1, String.valueOf(trigram.charAt(lIdx)));
                    challenge.insert(0, " ").append(" ");
                    boolean found = true;
                    for (int start = Math.max(position - 3 + 1 + 1, 0); start <= Math.min(position + 1, challenge.length() - 3); start++) {
                        if (trigramCounts.get(challenge.substring(start, start + 3)) == null) { found = false; break; }
                    }
                    if (found) { matches.add(trigram); }
                }
                if (matches.size() > 0) {
                    final Map<String, Integer> counts = trigramCounts;
                    // Sorts by descending count, then picks one of the two most frequent
                    // candidates at random, or the only one.
                    Collections.sort(matches, new Comparator<Object>() {
                        public int compare(Object obj1, Object obj2) {
                            String str1 = (String)obj1;
                            String str2 = (String)obj2;
                            return counts.get(str2).compareTo(counts.get(str1));
                        }
                    });
                    String randomMatch = matches.get(random.nextInt(Math.min(matches.size(), 2)));
                    String target = sb.substring(position, position + 1);
                    String replacement = String.valueOf(randomMatch.charAt(lIdx));
                    // An uppercase original letter gets an uppercase replacement; if that equals
                    // the original, the try is spent without a change.
                    if (!target.toLowerCase(locale).equals(target)) {
                        replacement = replacement.toUpperCase(locale);
                    }
                    if (target.equals(replacement)) { continue; }
                    sb.replace(position, position + 1, replacement);
                    changes++;
                }
            }
        }
        // Re-inserts a random article of the detected type, so a Spanish "la casa" may come back
        // starting with "el " before the mutated word.
        if (hasArticle){
            final List<String> articleTypeStrings =
              LocaleUtils.ARTICLES.get(locale).get(articleType);
            if (articleTypeStrings != null) {
                String randomIndefinite =
                  articleTypeStrings.get(random.nextInt(articleTypeStrings.size()));
                sb.insert(0, randomIndefinite);
            }
        }
        return sb.toString();
    }
}
