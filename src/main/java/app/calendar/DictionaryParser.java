/*
 * Holds shared regular expressions for reading dictionary entry text, plus a helper that cleans a
 * definition and appends it as a TranslationVariant. All members are static, so the patterns
 * compile once when the class loads; ParseState only names parser states and nothing here drives a
 * parser.
 */
package app.calendar;

import app.vocabulary.Gender;
import app.vocabulary.TranslationVariant;

import java.util.List;
import java.util.regex.Pattern;

/**
 Patterns and helpers for parsing dictionary entries
 */
public class DictionaryParser {
	/**
	 * Needs a space and a parenthesised two-letter pair code at the very end; for "Name (en-ru)"
	 * group 1 is "en".
	 */
	public static Pattern langCodePattern = Pattern.compile(".+ \\((..)-..\\)");
	public static Pattern usagePattern = Pattern.compile("(?:(?:(?:VII|VI|IV|V|III|II|I)(?: (\\[.+\\]))?(?: \\(.+\\))?)|(\\[.+\\])|\\(.+\\))");
	public static Pattern partOfSpeechPattern = Pattern.compile("^(?:(?:\\d+\\. )?(?:.+? |)(?:(?:(m|f|n)(?:, f)?(?:, n)?(?: (pl))?)|(?:(?:В|Д)(?:, Д)?)|vt|vi|adv|adj|сущ\\.|уст\\.|прил\\.|нареч\\.|гл\\.|послелог|нсв|п)(?:;.+)?(?: <.+>)?|(?:\\d+\\.))$");
	public static Pattern parenthesisPattern = Pattern.compile("[^\\(]+\\)");
	/**
	 * For "(a) pl word" group 1 is "pl" and group 2 is "word"; the leading parenthesised part and
	 * "pl " are both optional.
	 */
	public static Pattern headwordPattern = Pattern.compile("(?:[^\\(]+\\) )?(?:(pl) )?(.+)");
	public static Pattern dashSeparatorPattern = Pattern.compile("(.+ — .+)");
	public static Pattern synonymPattern = Pattern.compile("Syn:|Ant:");
	public static Pattern bulletPattern = Pattern.compile("•|••");
	public static Pattern abbreviationPattern = Pattern.compile("(-|см\\.) .+");
	public static Pattern dashEntryPattern = Pattern.compile("(.+ — .+)");
	public static String stopWordRegex = "\\b(((бирж|архаич|муз|брит|преим|воен|шахм|диал|уст|фам|неодобр|книжн|церк|устар|шотл|мн|ист|разг|тех|амер|жарг|универ)(\\.|,|\\b))|((фон|горн|спорт)\\.)|((vt)\\b))";

	/**
	 Parser state
	 */
	public enum ParseState {
	  /** Start */
		START,
	  /** Dictionary */
		DICTIONARY,
	  /** Word */
		WORD,
	  /** Homonym divider */
		HOMONYM_DIVIDER,
	  /** Translation divider */
		TRANSLATION_DIVIDER,
	  /** Translation subdivider */
		TRANSLATION_SUBDIVIDER,
	  /** Translation */
		TRANSLATION,
	  /** Usage */
		USAGE,
	  /** Usage Translation */
		USAGE_TRANSLATION,
	  /** Link */
		LINK,
	  /** Synonyms divider */
		SYNONYMS_DIVIDER,
	  /** Synonyms */
		SYNONYMS,
	  /** Phraseological divider */
		PHRASEOLOGICAL_DIVIDER,
	  /** Phraseological */
		PHRASEOLOGICAL,
	  /** Error */
		ERROR
	}

  /**
    Adds entry
  */
	public static TranslationVariant addEntry(String word,
	          String definition,
	          String transcription,
	          Gender gender,
	          List<TranslationVariant> entries){
		// Stop-word tokens are removed before trimming, so definition must not be null; the new
		// variant is appended to entries and also returned.
		definition = definition.replaceAll(stopWordRegex, "").trim();
		TranslationVariant entry = new TranslationVariant(word, definition,
		          transcription, gender);
		entries.add(entry);
		return entry;
	}
}
