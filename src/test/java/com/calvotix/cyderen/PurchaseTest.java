/*
 * Tests that the Gold dictionary on the main list can be bought only through the billing flow. A
 * failed purchase leaves its row menu showing only Buy, and a successful one unlocks the other
 * actions. With billing disposed, the Buy dialog shows an error and no purchase button. Both tests
 * build the same screen through startWithGoldDictionary, and rowMenu reads each row's popup menu
 * without opening it. The first test depends on the order of its two attempts: the billing stub
 * answers unpaid until setPurchaseAnswerForTest switches it to paid.
 */
package com.calvotix.cyderen;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import app.cyderen.core.billing.BillingHelper;
import com.calvotix.cyderen.activities.ListDictionariesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestSupport {

    @Test
    public void goldDictionaryIsBoughtOnlyWhenThePurchaseSucceeds() {
        ListDictionariesActivity main = startWithGoldDictionary();
        // Row 1 is the Gold row, and while it is unbought every item but Buy is hidden.
        Menu menu = rowMenu(main, 1);
        assertTrue(menu.findItem(R.id.buy).isVisible());
        assertFalse(menu.findItem(R.id.learn).isVisible());
        assertFalse(menu.findItem(R.id.examine).isVisible());
        assertFalse(menu.findItem(R.id.list).isVisible());
        assertFalse(menu.findItem(R.id.export).isVisible());
        assertFalse(menu.findItem(R.id.copyLink).isVisible());

        tapRowMenu(row(main.dictionariesListView, 1), R.id.buy);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.purchaseFullVersionOrSubscribe), shadowOf(dialog).getMessage().toString());
        // The billing stub answers unpaid by default, so confirming logs an error, closes the
        // dialog and leaves CyderenApplication.ready false.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Error purchasing")));
        assertFalse(CyderenApplication.ready);

        // From here on, launchPurchaseFlow reports success with a Purchase for the requested sku,
        // so the same steps now mark the app ready.
        BillingHelper.setPurchaseAnswerForTest(true);
        tapRowMenu(row(main.dictionariesListView, 1), R.id.buy);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(CyderenApplication.ready);
        // The menu is read again after the purchase: Buy is gone and the learning and sharing
        // items appear, while examine is left unchecked.
        menu = rowMenu(main, 1);
        assertFalse(menu.findItem(R.id.buy).isVisible());
        assertTrue(menu.findItem(R.id.learn).isVisible());
        assertTrue(menu.findItem(R.id.list).isVisible());
        assertTrue(menu.findItem(R.id.export).isVisible());
        assertTrue(menu.findItem(R.id.copyLink).isVisible());
    }

    @Test
    public void withoutBillingThePurchaseDialogOnlyExplains() {
        ListDictionariesActivity main = startWithGoldDictionary();
        // With billing disposed before the tap, the dialog can only explain the initialization
        // error: the positive button is gone and Cancel is the one way out.
        CyderenApplication.disposeBilling();
        tapRowMenu(row(main.dictionariesListView, 1), R.id.buy);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.billingInitializationError), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(main.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /**
     * Adds a second dictionary and sends the GET_DICTIONARIES broadcast so the main list reloads,
     * then waits until the adapter holds both rows.
     */
    private static ListDictionariesActivity startWithGoldDictionary() {
        ListDictionariesActivity main = startMain();
        main.database.createDictionary("Gold", "Premium words", null, Locale.ENGLISH, true);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));
        waitFor(() -> main.dictionariesAdapter.getCount() == 2);
        return main;
    }

    private static Menu rowMenu(ListDictionariesActivity main, int position) {
        // Each row keeps its PopupMenu as the tag of its showMenu view, so menu items can be
        // checked without showing the popup.
        return ((PopupMenu) row(main.dictionariesListView, position).findViewById(R.id.showMenu).getTag()).getMenu();
    }
}
