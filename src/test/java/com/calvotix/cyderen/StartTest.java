/*
 * Checks a fresh install. The manifest's launcher must be ListDictionariesActivity and the
 * application CyderenApplication. The application must have set up its database, word mutator,
 * speech engine, billing helper and supported locales. The first screen must list only the default
 * dictionary, with its name, description and learning count.
 */
package com.calvotix.cyderen;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.LocaleUtils;
import app.calendar.Speech;
import app.calendar.WordMixer;
import com.calvotix.cyderen.activities.ListDictionariesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherListsTheDefaultDictionaryOnAFreshDatabase() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ListDictionariesActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof CyderenApplication);
        assertNotNull(CyderenApplication.database);
        assertTrue(CyderenApplication.wordMutator instanceof WordMixer);
        assertNotNull(Speech.getTts());
        assertNotNull(CyderenApplication.getBillingHelper());
        // The supported-locale list starts with a null entry ahead of the real locales, English
        // among them.
        assertEquals(null, LocaleUtils.getSupportedLocales().get(0));
        assertTrue(LocaleUtils.getSupportedLocales().contains(java.util.Locale.ENGLISH));

        ListDictionariesActivity activity = startMain();
        // A fresh database holds exactly one dictionary, and its count row shows none of its 11
        // words learned, the same 11 that WordsTest waits for.
        assertEquals(1, activity.dictionariesAdapter.getCount());
        View row = row(activity.dictionariesListView, 0);
        assertEquals("Basic English", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("Everyday words", ((TextView) row.findViewById(R.id.descriptionTextView)).getText().toString());
        assertEquals("0 / 11 learned", ((TextView) row.findViewById(R.id.countTextView)).getText().toString());
    }
}
