/*
 * Downloads a zipped dictionary pack from the catalogue URL built for fileId and imports its
 * entries into the activity's database. It then reports the result through the caller's
 * notification. run holds CyderenApplication.setupLock across every download attempt and retries
 * while nothing was imported. After the loop it creates the pack row if it is missing, increments
 * pendingCount and broadcasts GET_DICTIONARIES so dictionary lists reload. All fields are set once
 * in the constructor; dbHelper, notificationManager and listDictionariesIntent come from the
 * activity.
 */
package app.cyderen.listeners;

import android.app.Notification;
import android.content.Intent;

import app.util.DeckImportUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;
import com.calvotix.cyderen.activities.ImportDictionariesActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipInputStream;

public class DictionaryDownloadTask implements Runnable {

	public final ImportDictionariesActivity activity;
	public final String fileId;
	public final int dictionaryId;
	public final Notification.Builder notificationBuilder;
	public final String packTitle;
	public final String packDescription;
	public final int notificationId;

	public DictionaryDownloadTask(ImportDictionariesActivity activity, String fileId, int dictionaryId, Notification.Builder notificationBuilder, String packTitle, String packDescription, int notificationId) {
		this.activity = activity;
		this.fileId = fileId;
		this.dictionaryId = dictionaryId;
		this.notificationBuilder = notificationBuilder;
		this.packTitle = packTitle;
		this.packDescription = packDescription;
		this.notificationId = notificationId;
	}

	@Override
	public void run() {
		// Held for every attempt and released only after the loop, also when an import throws, so
		// imports run one at a time with other holders of setupLock.
		CyderenApplication.setupLock.acquireUninterruptibly();
		// Counts finished tries. With the test attempt <= 3 a run makes at most four tries: after
		// the fourth, attempt is 4 and the loop stops, as it does as soon as any entries were
		// imported.
		int attempt = 0;
		// Stays 0 when every try throws IOException or imports nothing, and that value selects the
		// dictionaryNotImported notification below.
		long numEntriesImported = 0;
		try {
			do {
				ZipInputStream zin = null;
				HttpURLConnection urlConnection = null;
				try {
					URL url = new URL(CyderenApplication.catalogueUrl(activity, fileId));
					urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setRequestProperty("connection", "close");
					urlConnection.setUseCaches(false);
					urlConnection.setConnectTimeout(30000);
					urlConnection.connect();

					InputStream is = urlConnection.getInputStream();
					zin = new ZipInputStream(is);
					numEntriesImported = DeckImportUtils.importZipEntries(activity.dbHelper, zin, fileId, dictionaryId);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs after each try, on success or failure, so every retry opens a fresh
					// stream and connection.
					if (zin != null) {
						try {
							zin.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
				attempt++;

			} while (numEntriesImported == 0 && attempt <= 3);
		} finally {
			CyderenApplication.setupLock.release();
		}

		// setProgress(0, 0, false) removes the progress bar from the notification, and auto-cancel
		// dismisses it when tapped.
		notificationBuilder
		.setProgress(0, 0, false)
		.setAutoCancel(true);
		if (numEntriesImported > 0) {
			// The pack row is created only when none exists for this fileId, so downloading the
			// same pack again adds no second row.
			if (activity.dbHelper.getPackByGoogleDriveId(fileId) == null) {
				activity.dbHelper.createPack(packTitle, packDescription, fileId);
			}
			notificationBuilder
			.setContentText(activity.getString(R.string.dictionaryPackImported))
			.setContentIntent(activity.listDictionariesIntent);
			CyderenApplication.pendingCount.incrementAndGet();
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));
		} else {
			notificationBuilder
			.setContentText(activity.getString(R.string.dictionaryNotImported));
		}
		// Posting under the same notificationId replaces the earlier notification built with this
		// builder instead of adding a new one.
		activity.notificationManager.notify(notificationId, notificationBuilder.getNotification());
	}

}
