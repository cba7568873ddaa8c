/*
 * Gives the Robolectric screen tests one starting state and user-like steps. resetProcessState
 * runs before each subclass's own @Before and clears the static flags the app reads on start,
 * since static fields outlive a single test. The helpers start activities the way Android would,
 * follow the intent one screen started to the next, and drive the main looper until background
 * loaders and imports report back.
 */
package com.calvotix.cyderen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import app.calendar.Speech;
import app.cyderen.core.billing.BillingHelper;
import com.calvotix.cyderen.activities.ListDictionariesActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the screen tests: the app runs as Android starts it, and these helpers act as a
 * user would (tap a row's menu item, open the next screen, wait for loaders).
 */
public abstract class AppTestSupport {

    @Before
    public void resetProcessState() {
        // Robolectric keeps static fields between tests of one run; a new process starts clean.
        CyderenApplication.ready = false;
        CyderenApplication.sortAlphabetically = false;
        CyderenApplication.autoSpeak = false;
        Speech.ttsReady = false;
        // With purchases answered false, each test starts in the free version; ImportTest relies
        // on this to get the full-version dialog.
        BillingHelper.setPurchaseAnswerForTest(false);
    }

    public static void idle() {
        // Runs every task already queued on the main looper, including those posted while a screen
        // starts or a loader delivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (loaders and imports work on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // Each pass first runs the looper so posted results land, then checks, then sleeps 10 ms
        // to let other threads move; after 20 seconds the test fails. An exception from the
        // condition ends the wait at once as an AssertionError, which ImportTest.pick catches.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, and the
        // idle afterwards runs what those steps posted.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // Fails with the started class name when the screen opened something else, so a wrong
        // navigation shows up here rather than in a cast.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return start(expected, intent);
    }

    /** Starts the launcher and waits until its list shows the dictionaries. */
    public static ListDictionariesActivity startMain() {
        final ListDictionariesActivity activity = start(ListDictionariesActivity.class, new Intent());
        // The wait needs both a cursor and at least one row, so a database with no dictionaries
        // makes every caller wait the full 20 seconds and fail.
        waitFor(() -> activity.dictionariesAdapter.getCursor() != null && activity.dictionariesAdapter.getCount() > 0);
        return activity;
    }

    /** Binds the row at the position as the list would and returns it. */
    public static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each time, so rows read earlier
        // are never changed by later binds.
        return list.getAdapter().getView(position, null, list);
    }

    /** Makes another app handle ACTION_SEND text/plain, as DeckImportUtils.shareText needs one. */
    public static void addShareTarget() {
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.example.share";
        share.activityInfo.name = "com.example.share.ShareActivity";
        // Registers the target for this exact action and type, so only a plain-text ACTION_SEND
        // resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
    }

    /** The start of today, where the day's statistics are kept. */
    public static Date today() {
        // Midnight in the default time zone, the same key that getStatisticsByDate is given.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /** Taps the item of the popup menu that a row's menu button opens. */
    public static void tapRowMenu(View row, int itemId) {
        // The popup is taken from the menu button's tag and its item is fired without showing the
        // popup; idle then runs what the item posted.
        PopupMenu menu = (PopupMenu) row.findViewById(R.id.showMenu).getTag();
        menu.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }
}
