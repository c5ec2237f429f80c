/*
 * Runs book downloads one at a time through WorkManager. enqueueDownloadRequest starts unique
 * tagged work named by the data folder path, or adds the item to the application's queue while
 * other tagged work is enqueued or running. doWork reads the book's resources file, checks free
 * space and fetches each missing or incomplete file with retries, while it refreshes a progress
 * file, an ongoing foreground notification and the UI. onPostExecute reports the outcome by dialog
 * or notification, then takes the next item from the application's queue and enqueues it, which
 * keeps the chain going.
 */
package de.tordanix.dzb_app.server.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.MessageToastAction;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.data.order.download.DownloadProgress;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DaisyBookDownloadWorker extends Worker {
	/**
	 * Every download request carries this tag, so anyDownloadInProgress and
	 * cancelAllDownloadsAndClearQueue can find them all.
	 */
	public static final String WORKER_TAG = "downloadDaisyBook";
	/**
	 * Total tries per file, the first included: up to three retries, each after a 10 s wait.
	 */
	public static final int MAX_NUMBER_OF_ATTEMPTS = 4;
	public static final long PROGRESS_UPDATE_INTERVAL_IN_MS = 6000;

	public static void enqueueDownloadRequest(DaisyBookDownloadQueueItem item) {
		Timber.d("enqueue: %1$s", item);
		if (item == null || item.getDataFolder() == null || item.getWorkTitle() == null) return;
		Context context = ApplicationInstance.getContext();
		// A request made while any tagged work is ENQUEUED or RUNNING waits in the queue until
		// onPostExecute of the running worker polls it.
		if (anyDownloadInProgress()) {
			Timber.d("dl in progress");
			((ApplicationInstance) context).addToDaisyBookDownloadQueue(item);
		} else {
			Timber.d("start dl");
			Gson gson = new Gson();
			// The item travels as a JSON string because Data holds only simple values; doWork
			// parses it back with Gson.
			OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DaisyBookDownloadWorker.class)
					.addTag(WORKER_TAG)
					.setInputData(new Data.Builder().putString("queueItem", gson.toJson(item)).build())
					.build();
			// the work name must be unique, so we use the data folder path.
			WorkManager.getInstance(context).enqueueUniqueWork(item.getDataFolder().getAbsolutePath(), ExistingWorkPolicy.REPLACE, workRequest);
			MessageToastAction.create(String.format(ApplicationInstance.getResourceString(R.string.messageDaisyBookDownloadStarted), item.getWorkTitle())).execute();
		}
	}

	public static boolean isQueued(DaisyBookDownloadQueueItem item) {
		return ((ApplicationInstance) ApplicationInstance.getContext()).containedByDaisyBookDownloadQueue(item);
	}

	/**
	 * True only while this folder's unique work is ENQUEUED or RUNNING; finished, failed or
	 * cancelled work does not count.
	 */
	public static boolean isDownloading(DaisyBookDownloadQueueItem item) {
		// the work is identified via its unique name, the data folder path
		WorkQuery query = WorkQuery.Builder.fromUniqueWorkNames(Arrays.asList(item.getDataFolder().getAbsolutePath()))
				.addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
				.build();
		return checkIfQueryMatchesWorkers(query);
	}

	/**
	 * An item that is only queued is simply dropped; running work is cancelled by its unique name.
	 */
	public static void cancelDownloadAndRemoveFromQueue(DaisyBookDownloadQueueItem item) {
		Context context = ApplicationInstance.getContext();
		((ApplicationInstance) context).removeFromDaisyBookDownloadQueue(item);
		if (isDownloading(item))
			WorkManager.getInstance(context).cancelUniqueWork(item.getDataFolder().getAbsolutePath());
	}

	public static void cancelAllDownloadsAndClearQueue() {
		Context context = ApplicationInstance.getContext();
		((ApplicationInstance) context).clearDaisyBookDownloadQueue();
		WorkManager.getInstance(context).cancelAllWorkByTag(DaisyBookDownloadWorker.WORKER_TAG);
		((ApplicationInstance) context).clearFinishedDownloadNotificationMessage();
	}

	private static boolean anyDownloadInProgress() {
		WorkQuery query = WorkQuery.Builder.fromTags(Arrays.asList(DaisyBookDownloadWorker.WORKER_TAG))
				.addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
				.build();
		return checkIfQueryMatchesWorkers(query);
	}

	/**
	 * Blocks until WorkManager answers. Any exception, interruption included, counts as no match,
	 * so enqueueDownloadRequest then starts the download directly.
	 */
	private static boolean checkIfQueryMatchesWorkers(WorkQuery query) {
		ListenableFuture<List<WorkInfo>> future = WorkManager.getInstance(ApplicationInstance.getContext()).getWorkInfos(query);
		List<WorkInfo> list;
		try {
			list = future.get();
		} catch (Throwable e) {
			return false;
		}
		return list != null && !list.isEmpty();
	}

	/**
	 * Set in doWork and used only for logging in onStopped.
	 */
	private DaisyBookDownloadQueueItem queueItem;

	public DaisyBookDownloadWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public ListenableWorker.Result doWork() {
		Context context = ApplicationInstance.getContext();

		// initial delay before the download starts
		try { Thread.sleep(5000); } catch (InterruptedException e) {}

		Gson gson = new Gson();
		// The JSON stored by enqueueDownloadRequest is turned back into the item.
		queueItem = gson.fromJson(getInputData().getString("queueItem"), DaisyBookDownloadQueueItem.class);
		File dataFolder = queueItem.getDataFolder();
		// A missing folder counts as cancelled: no message is shown, but the next queued item
		// still starts.
		if (dataFolder == null || !dataFolder.exists())
			return onPostExecute(ServerUtilities.RC_CANCELLED, queueItem);
		// Starts as OK, so a book whose files are all already complete finishes as a success.
		int result = HttpURLConnection.HTTP_OK;
		File resourcesFile = DaisyDownloadOrder.resourcesFile(dataFolder);
		File downloadProgressFile = DaisyDownloadOrder.downloadProgressFile(dataFolder);
		long lastProgressUpdateToNotification = 0;
		try {
			JSONObject resourcesJson = DPLCoreHelper.readJsonObjectFromTextFile(resourcesFile);
			long dataVolume = resourcesJson.getLong("anzBytes");
			// The whole book volume plus 1,000,000,000 bytes must be free. With 1.5 GB free and a
			// 0.6 GB book, 0.9 GB would be left, so the download stops.
			if ((dataFolder.getFreeSpace() - dataVolume) < (1000 * 1000 * 1000))
				return onPostExecute(ServerUtilities.RC_NOT_ENOUGH_SPACE, queueItem);
			JSONArray mediaFiles = resourcesJson.getJSONArray("transferDateien");
			for (int i = 0; i < mediaFiles.length(); i++) {
				JSONObject mediaFile = mediaFiles.getJSONObject(i);
				String name = mediaFile.getString("name");
				File file = new File(dataFolder, name);
				// A file whose length matches the expected byte count is kept; a partial file is
				// fetched again from the start.
				if (file.exists() && file.length() == mediaFile.getLong("anzahlBytes"))
					continue;
				// URL is the prefix, a slash if it lacks one, then the last path element of the
				// file name.
				String fileUrl = resourcesJson.getString("urlPFX");
				if (!fileUrl.endsWith("/"))
					fileUrl += "/";
				fileUrl += file.getName();
				URL urlObj = new URL(fileUrl);
				int attemptCount = 0;
				do {
					attemptCount++;
					// Each attempt starts from an empty file.
					if (file.exists())
						file.delete();
					FileOutputStream fileOutputStream = null;
					InputStream inputStream = null;
					HttpURLConnection httpConn = null;
					try {
						if (fileUrl.startsWith("https://"))
							httpConn = (HttpsURLConnection) urlObj.openConnection();
						else
							httpConn = (HttpURLConnection) urlObj.openConnection();
						httpConn.setConnectTimeout(ServerUtilities.CONNECT_TIMEOUT);
						httpConn.setReadTimeout(ServerUtilities.READ_TIMEOUT);
						httpConn.connect();
						// A response other than 200 skips reading and counts as a failed attempt.
						result = httpConn.getResponseCode();
						if (result == HttpURLConnection.HTTP_OK) {
							inputStream = httpConn.getInputStream();
							DownloadProgress downloadProgress;
							fileOutputStream = new FileOutputStream(new File(dataFolder.getAbsolutePath(), file.getName()));
							byte[] bytes = new byte[4096];
							int bytesRead = 0;
							// Reads only while result is OK; once isStopped sets RC_CANCELLED, the
							// loop ends after the chunk already written.
							while ((bytesRead = (result == HttpURLConnection.HTTP_OK ? inputStream.read(bytes) : -1)) != -1) {
								fileOutputStream.write(bytes, 0, bytesRead);
								if (isStopped()) result = ServerUtilities.RC_CANCELLED;
								// At most one update every 6 s. The timestamp starts at 0, so the
								// first chunk refreshes right away.
								if ((System.currentTimeMillis() - lastProgressUpdateToNotification) > PROGRESS_UPDATE_INTERVAL_IN_MS) {
									downloadProgress = DownloadProgress.fromResourcesFile(resourcesFile);
									if (downloadProgress != null) {
										downloadProgress.saveToDisk(downloadProgressFile);
										// Shows the ongoing notification with progress in percent
										// and a cancel action bound to this worker's id.
										setForegroundAsync(getWorkerForegroundInfo(context, queueItem.getWorkTitle(),
												String.format(context.getResources().getString(R.string.messageDaisyBookDownloadInProgress), downloadProgress.getProgressInPercent()),
												getId()));
										ReloadAction.downloadInProgress().execute();
									}
									lastProgressUpdateToNotification = System.currentTimeMillis();
								}
							}
						}
					} catch (IOException exception) {
						Timber.e("download error: %1$s", exception.getMessage());
						// A failed attempt here can still be retried below.
						result = ServerUtilities.RC_FILE_DOWNLOAD_FAILED;
					} finally {
						if (fileOutputStream != null)
							try {
								fileOutputStream.close();
							} catch (IOException ex) {
							}
						if (inputStream != null)
							try {
								inputStream.close();
							} catch (IOException ex) {
							}
						if (httpConn != null)
							httpConn.disconnect();
					}
					// Success or cancellation ends the retries; any other code leads to another
					// attempt.
					if (result == HttpURLConnection.HTTP_OK || result == ServerUtilities.RC_CANCELLED)
						break;
					// With attempts left, progress is published and the worker waits 10 s; after
					// the last failure there is no wait.
					if (attemptCount < MAX_NUMBER_OF_ATTEMPTS) {
						DownloadProgress downloadProgress = DownloadProgress.fromResourcesFile(resourcesFile);
						if (downloadProgress != null) {
							downloadProgress.saveToDisk(downloadProgressFile);
							setForegroundAsync(getWorkerForegroundInfo(context, queueItem.getWorkTitle(),
									String.format(context.getResources().getString(R.string.messageDaisyBookDownloadInProgress), downloadProgress.getProgressInPercent()),
									getId()));
							ReloadAction.downloadInProgress().execute();
						}
						lastProgressUpdateToNotification = System.currentTimeMillis();
						try { Thread.sleep(10000); } catch (InterruptedException e) {}
					}
				} while (attemptCount < MAX_NUMBER_OF_ATTEMPTS); // retry failed downloads a few times
				// A file that did not end with OK, cancellation included, stops the whole book
				// with that code.
				if (result != HttpURLConnection.HTTP_OK) {
					break;
				}
			}
			// Final progress is saved whether the book finished or stopped early.
			DownloadProgress downloadProgress = DownloadProgress.fromResourcesFile(resourcesFile);
			if (downloadProgress != null) {
				downloadProgress.saveToDisk(downloadProgressFile);
				ReloadAction.downloadInProgress().execute();
			}
		} catch (IOException ex) {
			result = ServerUtilities.RC_FILE_DOWNLOAD_FAILED;
		} catch (JSONException ex) {
			result = ServerUtilities.RC_SERVER_RESPONSE_ERROR;
		}
		return onPostExecute(result, queueItem);
	}

	@Override
	public void onStopped() {
		super.onStopped();
		Timber.d("onStopped: %1$s", this.queueItem);
	}

	/**
	 * Always returns success, so WorkManager never retries; failures reach the user only as
	 * messages.
	 */
	private static ListenableWorker.Result onPostExecute(int result, DaisyBookDownloadQueueItem queueItem) {
		ApplicationInstance applicationInstance = (ApplicationInstance) ApplicationInstance.getContext();

		// short pause before reporting the result
		try { Thread.sleep(1000); } catch (InterruptedException e) {}

		Timber.d("onPost: rc=%1$d", result);
		// A cancelled download shows no message.
		if (result != ServerUtilities.RC_CANCELLED) {
			// show the result message
			String message;
			if (result == HttpURLConnection.HTTP_OK)
				message = String.format(ApplicationInstance.getResourceString(R.string.messageDaisyBookDownloadSuccessful), queueItem.getWorkTitle());
			else
				message = String.format(ApplicationInstance.getResourceString(R.string.messageDaisyBookDownloadFailed), queueItem.getWorkTitle(), ServerUtilities.getErrorMessageForReturnCode(result));
			// When the dialog is not shown, the message is appended to earlier ones and shown
			// under one fixed notification id, which cancelAllDownloadsAndClearQueue clears.
			if (!MessageDialogAction.create(message).execute()) {
				// only show notification, if the dialog was not shown
				applicationInstance.appendFinishedDownloadNotificationMessage(message);
				Notification note = createNotification(applicationInstance, applicationInstance.getFinishedDownloadNotificationMessage(), false, null);
				NotificationManager notificationManager = (NotificationManager) applicationInstance.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(ApplicationInstance.FINISHED_DAISY_BOOK_DOWNLOAD_NOTIFICATION_ID, note);
			}
		}
		ReloadAction.downloadFinished().execute();
		// trigger the next download (if available)
		DaisyBookDownloadQueueItem nextItem = applicationInstance.pollFromDaisyBookDownloadQueue();
		Timber.d("next: %1$s", nextItem);
		if (nextItem != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DaisyBookDownloadWorker.enqueueDownloadRequest(nextItem);
				}
			}, 1000);
		}

		return Result.success();
	}

	/**
	 * Ongoing notifications are silent, low priority and carry a WorkManager cancel action for
	 * workerId; finished ones dismiss on tap, show the time and use high priority. Both open the
	 * media library tab.
	 */
	private static Notification createNotification(Context context, String messageText, boolean ongoing, UUID workerId) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "de.blista.leselust");
		if (ongoing) {
			builder.setOngoing(true);
			builder.setNotificationSilent();
			PendingIntent cancelIntent = WorkManager.getInstance(context).createCancelPendingIntent(workerId);
			builder.addAction(android.R.drawable.ic_delete, context.getResources().getString(R.string.dialogCancel), cancelIntent);
		} else {
			builder.setAutoCancel(true);
			builder.setShowWhen(true);
		}
		// This is the intent of PendingIntent
		// always show the media library view, when pressed though this notification
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(MainActivity.EXTRA_NEW_TAB, MainActivity.Tab.MEDIA_LIBRARY);
		intent.putExtra(MainActivity.EXTRA_CLEAR_BACK_STACK, true);
		// Reuses a running MainActivity instead of stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = createPendingIntent(context, intent);

		return builder.setPriority(ongoing ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(pendingIntent)
				.setSmallIcon(((ApplicationInstance) (ApplicationInstance.getContext())).getAppVariant().getNotificationIconResId())
				.setContentText(messageText)
				.setTicker(messageText)
				.build();
	}

	/**
	 * Title and progress text go on two lines; from API 30 the foreground work is declared as data
	 * sync.
	 */
	private static ForegroundInfo getWorkerForegroundInfo(Context context, String title, String text, UUID workerId) {
		Notification notification = createNotification(context, String.format("%1$s\n%2$s", title, text), true, workerId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return new ForegroundInfo(ApplicationInstance.ONGOING_DAISY_BOOK_DOWNLOAD_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			return new ForegroundInfo(ApplicationInstance.ONGOING_DAISY_BOOK_DOWNLOAD_NOTIFICATION_ID, notification);
		}
	}

	private static PendingIntent createPendingIntent(Context context, Intent intent) {
		// FLAG_IMMUTABLE exists from API 23 on. Request code 0 with FLAG_UPDATE_CURRENT means
		// every notification shares one PendingIntent whose extras are replaced.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}
}
