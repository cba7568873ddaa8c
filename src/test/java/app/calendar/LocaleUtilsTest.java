/*
 * Pins down LocaleUtils' article stripping, its parsing of locale strings and its Asian-language
 * check, using worked inputs.
 */
package app.calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import com.calvotix.cyderen.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest extends AppTestSupport {

    @Test
    public void stripArticleRemovesOneWholeArticleOfTheLanguage() {
        assertEquals("casa", LocaleUtils.stripArticle(LocaleUtils.SPANISH, "la casa"));
        assertEquals("perros", LocaleUtils.stripArticle(LocaleUtils.SPANISH, "unos perros"));
        // Elided articles end at the apostrophe, which is removed with them.
        assertEquals("acqua", LocaleUtils.stripArticle(Locale.ITALIAN, "l'acqua"));
        assertEquals("amica", LocaleUtils.stripArticle(Locale.ITALIAN, "un'amica"));
        assertEquals("chats", LocaleUtils.stripArticle(Locale.FRENCH, "les chats"));
        // Only one leading article is removed: "the the cat" keeps the second "the".
        assertEquals("the cat", LocaleUtils.stripArticle(Locale.ENGLISH, "the the cat"));

        // words that only begin with an article's letters
        assertEquals("theory", LocaleUtils.stripArticle(Locale.ENGLISH, "theory"));
        assertEquals("another", LocaleUtils.stripArticle(Locale.ENGLISH, "another"));
        assertEquals("lacio", LocaleUtils.stripArticle(LocaleUtils.SPANISH, "lacio"));
        // another language's article, a capital, a language without a table
        assertEquals("la casa", LocaleUtils.stripArticle(Locale.ENGLISH, "la casa"));
        // Matching is case-sensitive, so "The" stays.
        assertEquals("The cat", LocaleUtils.stripArticle(Locale.ENGLISH, "The cat"));
        // Japanese has no article table, so getArticles gives null and the text comes back
        // unchanged.
        assertEquals("la casa", LocaleUtils.stripArticle(Locale.JAPANESE, "la casa"));
        assertNull(LocaleUtils.getArticles(Locale.JAPANESE));
    }

    @Test
    public void parseLocaleAndAsianLanguages() {
        // An underscore splits the string into language and country.
        assertEquals(new Locale("en", "US"), LocaleUtils.parseLocale("en_US"));
        assertEquals(Locale.ENGLISH, LocaleUtils.parseLocale("en"));
        // An empty string and null both give null.
        assertNull(LocaleUtils.parseLocale(""));
        assertNull(LocaleUtils.parseLocale(null));

        // A bare "zh" parses to a locale that counts as Asian, and a null locale never does.
        assertTrue(LocaleUtils.isAsianLocale(LocaleUtils.parseLocale("zh")));
        assertTrue(LocaleUtils.isAsianLocale(Locale.JAPANESE));
        assertFalse(LocaleUtils.isAsianLocale(LocaleUtils.SPANISH));
        assertFalse(LocaleUtils.isAsianLocale(null));
    }
}
