/*
 * Provides locale helpers for the word mappers and WordMixer: parsing locale codes, testing for
 * Chinese or Japanese, and finding or stripping a leading article using the ARTICLES table.
 * Constructing an instance reads the locale code array from resources and fills the static
 * localeNames and supportedLocales fields, so getSupportedLocales depends on a constructor call
 * having run first; every other method is static and works without it.
 */
package app.calendar;

import android.content.Context;
import android.text.TextUtils;

import com.calvotix.cyderen.R;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import app.util.DeckImportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocaleUtils {
	/**
	 * A lazy view over localeNames built by the constructor; it is null until an instance exists,
	 * and then getSupportedLocales throws NullPointerException.
	 */
	public static List<Locale> supportedLocales;
	public static List<CharSequence> localeNames;

	public static final Locale SPANISH = new Locale("es", "");
	public static final Locale PORTUGUESE = new Locale("pt", "");
	public static final Locale TURKISH = new Locale("tr", "");
	public static final Locale POLISH = new Locale("pl", "");
	public static final Locale DUTCH = new Locale("nl", "");
	public static final Locale GREEK = new Locale("el", "");
	public static final Locale RUSSIAN = new Locale("ru", "");

	public enum ArticleType {DEFINITE, INDEFINITE, DEFINITE_PLURAL, INDEFINITE_PLURAL}

	/**
	 * Every article ends with a space or an apostrophe, so a startsWith test matches only a whole
	 * leading article: "un " does not match "uno ...". English and German have no plural entries.
	 */
	public static final Map<Locale, Map<ArticleType, List<String>>> ARTICLES = new HashMap<Locale, Map<ArticleType, List<String>>>() {{
		put(SPANISH, new HashMap<ArticleType, List<String>>() {{
			put(ArticleType.DEFINITE, new ArrayList<String>() {{
				add("el ");
				add("la ");
			}});
			put(ArticleType.DEFINITE_PLURAL, new ArrayList<String>() {{
				add("los ");
				add("las ");
			}});
			put(ArticleType.INDEFINITE, new ArrayList<String>() {{
				add("un ");
				add("una ");
			}});
			put(ArticleType.INDEFINITE_PLURAL, new ArrayList<String>() {{
				add("unos ");
				add("unas ");
			}});
		}});
		put(Locale.ITALIAN, new HashMap<ArticleType, List<String>>() {{
			put(ArticleType.DEFINITE, new ArrayList<String>() {{
				add("il ");
				add("lo ");
				add("la ");
				add("l'");
			}});
			put(ArticleType.DEFINITE_PLURAL, new ArrayList<String>() {{
				add("i ");
				add("gli ");
				add("le ");
			}});
			put(ArticleType.INDEFINITE, new ArrayList<String>() {{
				add("un ");
				add("uno ");
				add("una ");
				add("un'");
			}});
			put(ArticleType.INDEFINITE_PLURAL, new ArrayList<String>() {{
				add("dei ");
				add("degli ");
				add("delle ");
			}});
		}});
		put(Locale.FRENCH, new HashMap<ArticleType, List<String>>() {{
			put(ArticleType.DEFINITE, new ArrayList<String>() {{
				add("le ");
				add("la ");
				add("l'");
			}});
			put(ArticleType.DEFINITE_PLURAL, new ArrayList<String>() {{
				add("les ");
			}});
			put(ArticleType.INDEFINITE, new ArrayList<String>() {{
				add("un ");
				add("une ");
			}});
			put(ArticleType.INDEFINITE_PLURAL, new ArrayList<String>() {{
				add("des ");
			}});
		}});
		put(Locale.ENGLISH, new HashMap<ArticleType, List<String>>() {{
			put(ArticleType.DEFINITE, new ArrayList<String>() {{
				add("the ");
			}});
			put(ArticleType.INDEFINITE, new ArrayList<String>() {{
				add("a ");
				add("an ");
			}});
		}});
		put(GREEK, new HashMap<ArticleType, List<String>>() {{
			put(ArticleType.DEFINITE, new ArrayList<String>() {{
				add("ο ");
				add("η ");
				add("το ");
			}});
			put(ArticleType.DEFINITE_PLURAL, new ArrayList<String>() {{
				add("οι ");
				add("τα ");
			}});
			put(ArticleType.INDEFINITE, new ArrayList<String>() {{
				add("ένας ");
				add("μια ");
				add("ένα ");
			}});
		}});
		put(Locale.GERMAN, new HashMap<ArticleType, List<String>>() {{
			put(ArticleType.DEFINITE, new ArrayList<String>() {{
				add("der ");
				add("die ");
				add("das ");
			}});
			put(ArticleType.INDEFINITE, new ArrayList<String>() {{
				add("ein ");
				add("eine ");
			}});
		}});
	}};

	public LocaleUtils(Context activity){
		CharSequence[] locales = activity.getResources().getTextArray(R.array.locales);
		int length = locales.length;
		// Copy the locale codes into a list sized with some headroom
		DeckImportUtils.checkNonNegative(length, "arraySize");
		// Sized at length plus 5 plus a tenth, summed as a long so it cannot overflow int; 20
		// codes give 20 + 5 + 2 = 27.
		int capacity = DeckImportUtils.toClampedInt(length + 5L + length / 10);
		ArrayList<CharSequence> list = new ArrayList<>(capacity);
		Collections.addAll(list, locales);
		localeNames = list;
		// Guava's Lists.transform returns a live view, so each get parses the code again and later
		// changes to list show through.
		supportedLocales = Lists.transform(list,
      new Function() {
        @Override
        public Object apply(Object input) {
          return parseLocale(((CharSequence)input).toString());
        }
      });
	}

  /**
   Parse a locale from a string of format "en" or "en_US".
   @param str String
   @return Locale, or null for an empty string
   */
	public static Locale parseLocale(String str) {
	  // Null and empty strings both give null.
	  if (TextUtils.isEmpty(str)) {
	    return null;
	  }
	  // Splits on the first underscore only: "en_US" gives language en and country US, while "en"
	  // gives a language-only Locale.
	  int index = str.indexOf('_');
    if (index == -1) {
      return new Locale(str);
    } else {
      return new Locale(str.substring(0, index), str.substring(index + 1));
    }
	}

	public static List<Locale> getSupportedLocales() {
		return Collections.unmodifiableList(supportedLocales);
	}

	/**
	 * Builds a new list on each call; Locale.CHINESE and Locale.JAPANESE have no country, so
	 * equals-based lookups match only bare zh or ja, not zh_CN.
	 */
	public static List<Locale> getAsianLocales() {
		List<Locale> asianList = new ArrayList<Locale>();
		asianList.add(Locale.CHINESE);
		asianList.add(Locale.JAPANESE);
		return asianList;	
	}

  /**
   Retrieve list of definite and indefinite articles for specified language
   @param locale Locale
   @return Articles
   */
	public static List<String> getArticles(Locale locale) {
		// Flattens every article type of the locale into one list in HashMap order; locales
		// missing from ARTICLES, such as RUSSIAN, give null rather than an empty list.
		Map<ArticleType, List<String>> articles = ARTICLES.get(locale);
		if (articles != null) {
			List<String> helpArticles = new ArrayList<String>();
			for (List<String> list : articles.values()) {
				helpArticles.addAll(list);
			}
			return helpArticles;
		}
		return null;
	}

	public static boolean isAsianLocale(Locale locale) {
		return getAsianLocales().contains(locale);
	}

  /**
   @param locale Language
   @param word Word
   @return Word without definite or indefinite article
   */
	public static String stripArticle(Locale locale, String word) {
		List<String> articles = getArticles(locale);
		if (articles != null) {
			for (String article : articles) {
				// Only the first matching article is removed: with FRENCH, "l'eau" becomes "eau",
				// and a word with no article comes back unchanged.
				if (word.startsWith(article)) {
					word = word.substring(article.length());
					break;
				}
			}
		}
		return word;
	}

	/**
	 * {@link Locale} from Microsoft Locale ID (LCID)
	 * @param id LCID
	 * @return Locale
	 */
	public static Locale localeFromLcid(int id) {
		// Several ids share one result, both Chinese ids give a language-only zh Locale equal to
		// Locale.CHINESE, and any unlisted id returns null.
		switch (id) {
			case 0x0404:
			case 0x0804:
				return new Locale("zh");

			case 0x0409:
			case 0x0809:
				return Locale.ENGLISH;
			case 0x040C:
				return Locale.FRENCH;
			case 0x0411:
				return Locale.JAPANESE;
			case 0x0412:
				return Locale.KOREAN;
			case 0x040A:
				return SPANISH;
			case 0x0419:
				return RUSSIAN;
			case 0x0410:
				return Locale.ITALIAN;
			case 0x0407:
				return Locale.GERMAN;
			case 0x0816:
				return PORTUGUESE;
			case 0x0413:
				return DUTCH;
			case 0x0415:
				return POLISH;
			case 0x041F:
				return TURKISH;
			case 0x0408:
				return GREEK;
		}
		return null;
	}
}
