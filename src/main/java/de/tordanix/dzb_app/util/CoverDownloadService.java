/*
 * Background job that fetches a book cover image over HTTPS by ISBN and saves it as a PNG in the
 * app's private covers directory. downloadCover puts the Work into an intent and enqueues it;
 * onHandleWork then runs a chain of early-exit checks (identifier, folder, free space, work,
 * existing file, ISBN, earlier request, connectivity) before any network call. An HTTP 200 marks
 * the ISBN in ApplicationInstance's cover set, and a written file triggers a cover reload.
 */
package de.tordanix.dzb_app.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.data.work.Work;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class CoverDownloadService extends JobIntentService {

	/**
	 * Every downloadCover call uses this job id, so the work goes to the same JobIntentService
	 * queue.
	 */
	private static final int JOB_ID = 1019;
	private static final String COVER_LIBRARY_URL = "https://secure.syndetics.com";
	private static final String COVER_LIBRARY_IDENTIFIER = "";

	public static void downloadCover(Work work) {
		Intent intent = new Intent();
		intent.putExtra("work", work);
		enqueueWork(ApplicationInstance.getContext(), CoverDownloadService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		ApplicationInstance applicationInstance = (ApplicationInstance) ApplicationInstance.getContext();
		// check api key
		if (TextUtils.isEmpty(COVER_LIBRARY_IDENTIFIER)) {
			Timber.w("No cover library identifier in build.gradle");
			return;
		}
		// check folder
		if (!coverFolder().exists() && !coverFolder().mkdir()) {
			Timber.e("Cover folder could not be created");
			return;
		}
		// check space
		if (coverFolder().getFreeSpace() < 500 * 1000000L) {
			Timber.e("Not enough free space");
			return;
		}
		// check work
		Work work = (Work) intent.getSerializableExtra("work");
		if (work == null) {
			Timber.e("Work is null");
			return;
		}
		if (work.getCoverFile().exists()) {
			return;
		}
		// check isbn
		if (TextUtils.isEmpty(work.getIsbn())) {
			return;
		}
		if (applicationInstance.containedByCoverIsbnSet(work.getIsbn())) {
			return;
		}
		// check connectivity
		if (!Helpers.isInternetAvailable()) {
			return;
		}
		HttpsURLConnection connection = null;
		InputStream inputStream = null;
		Bitmap downloadedBitmap = null;
		try {
			String urlString = String.format("%1$s/index.aspx?isbn=%2$s/lc.gif&client=%3$s",
					COVER_LIBRARY_URL, work.getIsbn().replaceAll("[^0-9xX]", ""),
					COVER_LIBRARY_IDENTIFIER);
			connection = (HttpsURLConnection) new URL(urlString).openConnection();
			connection.setRequestProperty("Accept", "image/*");
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
				if (connection.getContentType().startsWith("image/")) {
					downloadedBitmap = BitmapFactory.decodeStream(inputStream);
				}
				// Recorded on any HTTP 200, even when the body is not an image, so that ISBN is
				// not requested again.
				applicationInstance.addToCoverIsbnSet(work.getIsbn());
			}
		} catch (IOException e) {
			Timber.e("cover download failed: %1$s", e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignore) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Images 1 pixel wide or high or smaller are treated as no cover and are not saved.
		if (downloadedBitmap != null && downloadedBitmap.getWidth() > 1 && downloadedBitmap.getHeight() > 1) {
			try {
				File file = work.getCoverFile();
				FileOutputStream out = new FileOutputStream(file);
				downloadedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (IOException ignore) {
				return;
			} catch (Throwable e) {
				if (work.getCoverFile().exists()) {
					ReloadAction.cover().execute();
				}
				throw e;
			}
			if (work.getCoverFile().exists()) {
				ReloadAction.cover().execute();
			}
		}
	}

	public static File coverFolder() {
		// Context.getDir creates the directory when it is missing.
		return ApplicationInstance.getContext().getDir("covers", MODE_PRIVATE);
	}
}
