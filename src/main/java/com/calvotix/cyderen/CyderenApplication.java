/*
 * Builds the app-wide objects once per process and keeps them in public static fields that
 * activities read directly, such as the database helper, speech helper, custom typeface and
 * autoSpeak flag. In onCreate it creates the database helper, word mixer, speech helper and locale
 * utilities. It then picks a folder id from the device language and starts in-app billing setup,
 * which on success queries inventory on a background thread. It also loads an optional typeface
 * from the Downloads folder. showPurchaseDialog depends on that billing state, because a failed
 * setup leaves billingHelper null, and onTerminate releases the database, text-to-speech engine
 * and billing helper.
 */
package com.calvotix.cyderen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import app.calendar.DatabaseHelper;
import app.calendar.LocaleUtils;
import app.calendar.PurchaseFinishedListener;
import app.calendar.Speech;
import app.calendar.TranslationProvider;
import app.calendar.WordMixer;
import app.cyderen.core.billing.BillingHelper;
import app.cyderen.core.billing.IabResult;
import app.cyderen.core.billing.QueryInventoryRunnable;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class CyderenApplication extends MultiDexApplication {

    /**
     * Shared helper created in onCreate and closed in onTerminate; EditDictionaryActivity takes
     * its database from here.
     */
    public static DatabaseHelper database;
	public static TranslationProvider wordMutator;
    public static long lastDictionaryId;

	public static Speech speaker;

    public static Typeface customTypeface;
    public static AtomicInteger pendingCount = new AtomicInteger(0);
    public static AtomicInteger requestCounter = new AtomicInteger(0);
    public static Semaphore setupLock = new Semaphore(1);
    public static boolean ready = false;

	public static BillingHelper billingHelper;
	/**
	 * Request code handed to launchPurchaseFlow; Math.abs makes it the positive value 333948970.
	 */
	public static final int purchaseRequestCode = Math.abs(-333948970);
	public static boolean sortAlphabetically = false;
    public static boolean autoSpeak = false;

    /**
     * Set in onCreate: Russian-language devices get one id, every other language the other.
     */
    public static String driveFolderId;

    /**
     * Clearing the field makes getBillingHelper return null, so showPurchaseDialog switches to its
     * error message; a repeated call only reassigns null.
     */
    public static void disposeBilling() {
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		billingHelper = null;
	}
	
	/**
	 * Null before onCreate runs and after a failed setup has called disposeBilling.
	 */
	public static BillingHelper getBillingHelper() {
		return billingHelper;
	}

	/**
	 * The catalogue server's download address for a file id, from the "catalogueUrl" setting.
	 */
	public static String catalogueUrl(Context context, String fileId) {
		// The stored setting is a format pattern whose %s receives fileId, with a built-in pattern
		// used when it is unset; for example pattern "x?id=%s" with fileId "abc" gives "x?id=abc".
		return String.format(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("catalogueUrl", "https://docs.google.com/uc?id=%s&export=download"), fileId);
	}

    public static void showPurchaseDialog(final Activity host) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(host);
        dialog.setTitle(host.getString(R.string.fullVersion));

        // With a billing helper the dialog offers Purchase and No thanks; without one it shows an
        // error with only Cancel.
        if (CyderenApplication.getBillingHelper() != null) {
            dialog.setMessage(host.getString(R.string.purchaseFullVersionOrSubscribe));
            dialog.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ensureSetup runs before the purchase flow starts; an exception from either
                    // call is logged and the dialog is still dismissed.
                    try {
                        getBillingHelper().ensureSetup();
                        // The same product id is both the purchased item and the key given to the
                        // listener that handles the result.
                        getBillingHelper().launchPurchaseFlow(host, "cyderen_full", purchaseRequestCode, new PurchaseFinishedListener("cyderen_full"));
                    } catch (Exception e) {
                        Log.e("cyderen.CyderenApplicat", "Failed to launch purchase flow: ", e);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.noThanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setMessage(host.getString(R.string.billingInitializationError));
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }


    public void initComponents() {
        // Constructing LocaleUtils with the application context is the whole effect; the instance
        // is not kept.
        new LocaleUtils(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();

        // These shared fields are assigned before billing setup starts, so they are set whatever
        // the billing result.
        database = new DatabaseHelper(this);
        wordMutator = new WordMixer();
        speaker = new Speech(this);
        initComponents();

        if (getResources().getConfiguration().locale.getLanguage().equals(new Locale("ru").getLanguage())) {
            driveFolderId = "0B7550BOnPQTgWnRQVU9XLXJoUmc";
        } else {
            driveFolderId = "0B7550BOnPQTgU0RmTGlfZzFCYTQ";
        }

		billingHelper = new BillingHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA14fYr7L+DeaJfqkBa6T+EZH9BT4T4QftF1VBbxCY5MI2BC9jVUjEMGrolkmsWzitx77/QXbLexJU6BgFf74VUobBoSmKZL/WXMSdudIHtJltqIL/go4XHRQ2GfrxYeVKFmvBuk39aYdCOtiNVMEQ//yzzM4WANtjYK0w/pIZl2pVU9ACbx+busYP5Cd+mIFhhvk8oRvnvksXXa5opM0LqoWgsHUdNXeZ3XcZLmd3vQCtp4R27dh57w887RUMrEBpmBW5fTZinJ+f3ru/4ZmVqtqIrNDjYcNqvP01rpRUuZXmN8bm3dMpqC1l4Hg5aPxQvECa9bLJ1ysxocWftN5MfwIDAQAB");
		// Setup reports back through this callback; a non-zero response counts as failure and
		// disposes the helper.
		billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
                if (result.response != 0) {
                    Log.d("cyderen.CyderenApplicat", "Problem setting up In-app Billing: " + result);
                    disposeBilling();
                }
                else {
                    // Get purchase info
                    BillingHelper helper = billingHelper;
                    if (helper != null) {
                        BillingHelper.QueryInventoryFinishedListener listener = new BillingHelper.QueryInventoryFinishedListener(){};
                        // The handler is bound to the thread running this callback and is passed
                        // to the worker together with the listener.
                        Handler handler = new Handler();
                        // These checks and the async flag run on the calling thread before the
                        // query thread is started.
                        helper.checkNotDisposed();
                        helper.checkSetupDone("queryInventory");
                        helper.flagStartAsync("refresh inventory");
                        new Thread(new QueryInventoryRunnable(helper, false, null, listener, handler)).start();
                    }
                }
            }
		});
		
        // Optional font kaiti.ttf in the public Downloads folder; if it is missing or fails to
        // load, customTypeface stays null and activities keep their default font.
        File typefaceFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/kaiti.ttf");
        if (typefaceFile.exists()) {
            try {
                customTypeface = Typeface.createFromFile(typefaceFile);
            }
            catch (Exception ignore){}
        }
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
        // Releases the database, the text-to-speech engine and the billing helper in turn.
        database.close();
        Speech.getTts().shutdown();
        disposeBilling();
	}
}
