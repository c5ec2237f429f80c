/*
 * Application singleton that sets up process-wide services at startup and holds in-memory state
 * for the rest of the app. onCreate stores the instance in a static field, creates a single-thread
 * executor and a main-looper handler, disables cookie storage, registers a high-importance
 * notification channel and subscribes a local broadcast receiver; the static accessors return null
 * until it has run. The receiver turns two bookmark broadcasts into server actions enqueued on
 * ServerActionHandler. The remaining members are unsynchronized caches, a download queue and
 * session and registration fields that live only as long as the process.
 */
package de.tordanix.dzb_app.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.android.data.AppVariant;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.list_actions.server_actions.BookmarkAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.bookmark_actions.CompareReadingPositionsAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.bookmark_actions.SynchronizeBookmarksAction;
import de.tordanix.dzb_app.data.RegistrationData;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.server.download.DaisyBookDownloadQueueItem;
import de.tordanix.dzb_app.server.loader.genre_loader.GenreQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryResult;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryResult;
import de.tordanix.dzb_app.server.util.LoginSession;
import de.tordanix.dzb_app.shortcut.StaticShortcutAction;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ApplicationInstance extends LibraryInstance {

	public static final long SHORT_TIME_INTERVAL = 10 * 1000;       // 10 seconds duration
	public static final long LONG_TIME_INTERVAL = 8 * 60 * 60 * 1000;       // 8 hours duration
	public static final String HIGH_PRIORITY_NOTIFICATION_CHANNEL_ID = "de.blista.leselust";
	/**
	 * Distinct ids let the ongoing-progress and finished notifications be posted and cancelled
	 * independently; clearFinishedDownloadNotificationMessage cancels only the finished one.
	 */
	public static final int ONGOING_DAISY_BOOK_DOWNLOAD_NOTIFICATION_ID = 5231;
	public static final int FINISHED_DAISY_BOOK_DOWNLOAD_NOTIFICATION_ID = 5232;

	// static variables
	private static ApplicationInstance applicationInstance;

	/**
	 * Bound to the main looper in onCreate, so runnables posted through getMainHandler run on the
	 * UI thread.
	 */
	private Handler handler;
	/**
	 * A single-thread executor runs tasks submitted through getExecutorService one at a time, in
	 * submission order.
	 */
	private ExecutorService executorService;

	/**
	 * Holds the newest message first because appendFinishedDownloadNotificationMessage inserts at
	 * index 0; it is joined by newlines for the finished-download notification text.
	 */
	private ArrayList<String> finishedDownloadNotificationMessageList = new ArrayList<>();

	/**
	 * Handles the two local broadcasts registered in onCreate. Both carry the book's data folder
	 * path in the string.localurl extra, and the resources file in that folder supplies the work
	 * type and order number the server actions need.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.d("onReceive: %1$s", intent.getAction());
			// Stays null for any other action or an empty path, which leads to the error log in
			// the else branch.
			File dataFolder = null;
			if (intent.getAction().equals("CompareReadingPositions") ||
					intent.getAction().equals("synchronizeBookmarks")) {
				String dataAbsolutePath;
				if (intent.getAction().equals("CompareReadingPositions")) {
					dataAbsolutePath = intent.getStringExtra("string.localurl");
				} else {
					dataAbsolutePath = intent.getStringExtra("string.localurl");
				}
				if (!TextUtils.isEmpty(dataAbsolutePath)) {
					dataFolder = new File(dataAbsolutePath);
				}
			}
			if (dataFolder != null && dataFolder.exists()) {
				Integer workType = null;
				Integer orderNumber = null;
				// A missing key or an unreadable resources file ends the broadcast here, so no
				// server action is enqueued.
				try {
					JSONObject resourcesJsonObject =
							DPLCoreHelper.readJsonObjectFromTextFile(DaisyDownloadOrder.resourcesFile(dataFolder));
					workType = resourcesJsonObject.getInt("typWerkNr");
					orderNumber = resourcesJsonObject.getInt("bestNr");
				} catch (IOException | JSONException e) {
					Timber.e("Action %1$s: Could not extract type and order ids: %2$s", intent.getAction(), e.getMessage());
					return;
				}
				if (workType != null && orderNumber != null) {
					BookmarkAction action = null;
					if (intent.getAction().equals("CompareReadingPositions")) {
						// Both boolean extras default to false when the sender leaves them out.
						boolean startPlayback = intent.getBooleanExtra("boolean.startplaybackifitwaspaused", false);
						String readingPositionSerialized = intent.getStringExtra("string.localreadingpositionseriallized");
						action = CompareReadingPositionsAction.create(workType, orderNumber, dataFolder, readingPositionSerialized, startPlayback);
					} else if (intent.getAction().equals("synchronizeBookmarks")) {
						boolean updateReadingPosition = intent.getBooleanExtra("boolean.updatereadingposition", false);
						action = SynchronizeBookmarksAction.create(workType, orderNumber, dataFolder, updateReadingPosition);
					}
					if (action != null) {
						// The server request runs later through ServerActionHandler, not inside
						// this receiver callback.
						ServerActionHandler.enqueueServerAction(action);
					}
				}
			} else {
				Timber.e("Action %1$s: data folder does not exist", intent.getAction());
			}
		}
	};

	// variables
	private long appEnteredBackground = 0;
	/**
	 * Keeps insertion order, so getEnabledStaticShortcutActions lists actions in the order they
	 * were first enabled.
	 */
	private LinkedHashMap<StaticShortcutAction, Boolean> staticShortcutActionEnabledMap = new LinkedHashMap<>();
	/**
	 * null means no active session; setLoginSession and resetLoginSession are its writers.
	 */
	private LoginSession loginSession = null;
	/**
	 * ISBNs whose cover request got an HTTP 200, recorded by CoverDownloadService so the same ISBN
	 * is not requested again while the process lives.
	 */
	private HashSet<String> coverIsbnSet = new HashSet<>();
	/**
	 * As a HashSet it drops duplicates, and getSearchTermHistory returns terms in no defined
	 * order.
	 */
	private HashSet<String> searchTermHistorySet = new HashSet<>();

	/**
	 * FIFO queue kept free of duplicates, as judged by the item's equals.
	 */
	private Queue<DaisyBookDownloadQueueItem> daisyBookDownloadQueue = new LinkedList<>();
	/**
	 * Request-keyed caches: a hit depends on the request classes' equals and hashCode, and they
	 * grow until the matching clear method is called.
	 */
	private LinkedHashMap<GenreQueryRequest, ArrayList<Genre>> genreListByRequestMap =
			new LinkedHashMap<>();
	private LinkedHashMap<CatalogQueryRequest, CatalogQueryResult> catalogQueryResultByRequestMap =
			new LinkedHashMap<>();
	private LinkedHashMap<MediaLibraryQueryRequest, MediaLibraryQueryResult> mlQueryResultByRequestMap =
			new LinkedHashMap<>();
	private RegistrationData registrationData = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static instance is set first so getContext and getInstance work for everything that
		// follows, including the executor and handler accessors.
		applicationInstance = this;
		executorService = Executors.newSingleThreadExecutor();
		handler = new Handler(Looper.getMainLooper());
		// Sets the process-wide default for java.net connections; CookiePolicy.ACCEPT_NONE keeps
		// no cookies from responses.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_NONE));

		createNotificationChannel();

		// LocalBroadcastManager delivers only broadcasts sent in-process through it, so only those
		// reach mMessageReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("CompareReadingPositions");
		filter.addAction("synchronizeBookmarks");
		// Register to receive messages.
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mMessageReceiver, filter);
	}

	@Override
	public AppVariant getAppVariant() {
		return BuildConfig.APP_VARIANT;
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static Context getContext() {
		return applicationInstance;
	}

	public static ApplicationInstance getInstance() {
		return applicationInstance;
	}

	public static String getResourceString(int id) {
		return getContext().getResources().getString(id);
	}

	/**
	 * True when at least one enabled accessibility service gives spoken feedback, as a screen
	 * reader does; an empty list yields false.
	 */
	public static boolean isScreenReaderRunning() {
		AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> list = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
		return !list.isEmpty();
	}

	/**
	 * Goes through getInstance, so it needs onCreate to have run first.
	 */
	public static ExecutorService getExecutorService() {
		return getInstance().executorService;
	}

	public static Handler getMainHandler() {
		return getInstance().handler;
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getResources().getString(R.string.app_name);
			String description = getResources()
					.getString(R.string.highPriorityNotificationChannelDescription);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(HIGH_PRIORITY_NOTIFICATION_CHANNEL_ID, name, importance);
			channel.setDescription(description);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge(false);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Newest first: after appending A then B the text is "B\nA"; an empty list gives an empty
	 * string.
	 */
	public String getFinishedDownloadNotificationMessage() {
		return android.text.TextUtils.join("\n", finishedDownloadNotificationMessageList);
	}

	public void appendFinishedDownloadNotificationMessage(String message) {
		this.finishedDownloadNotificationMessageList.add(0, message);
	}

	/**
	 * Clears the messages and cancels the finished-download notification together, so the next
	 * finished download starts a fresh message.
	 */
	public void clearFinishedDownloadNotificationMessage() {
		this.finishedDownloadNotificationMessageList.clear();
		NotificationManager manager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(FINISHED_DAISY_BOOK_DOWNLOAD_NOTIFICATION_ID);
	}

	/**
	 * 0 until updateAppEnteredBackground is first called; after that, wall-clock milliseconds from
	 * System.currentTimeMillis.
	 */
	public long getAppEnteredBackground() {
		return this.appEnteredBackground;
	}

	public void updateAppEnteredBackground() {
		this.appEnteredBackground = System.currentTimeMillis();
	}

	/**
	 * Builds a new list on each call from the entries whose flag is true, in the map's insertion
	 * order.
	 */
	public ArrayList<StaticShortcutAction> getEnabledStaticShortcutActions() {
		ArrayList<StaticShortcutAction> supportedStaticShortcutActions = new ArrayList<>();
		for (Map.Entry<StaticShortcutAction, Boolean> entry : staticShortcutActionEnabledMap.entrySet()) {
			if (entry.getValue()) {
				supportedStaticShortcutActions.add(entry.getKey());
			}
		}
		return supportedStaticShortcutActions;
	}

	public void enableStaticShortcutAction(StaticShortcutAction staticShortcutAction) {
		staticShortcutActionEnabledMap.put(staticShortcutAction, true);
	}

	public void resetEnabledStaticShortcutActions() {
		staticShortcutActionEnabledMap.clear();
	}

	public LoginSession getLoginSession() {
		return this.loginSession;
	}

	/**
	 * The log line calls toString on the argument, so a null session must go through
	 * resetLoginSession instead.
	 */
	public void setLoginSession(LoginSession loginSession) {
		this.loginSession = loginSession;
		Timber.d("new login session: %1$s", loginSession.toString());
	}

	public void resetLoginSession() {
		this.loginSession = null;
		Timber.d("login session reset");
	}

	public boolean containedByCoverIsbnSet(String isbn) {
		return coverIsbnSet.contains(isbn);
	}

	public void addToCoverIsbnSet(String isbn) {
		if (!coverIsbnSet.contains(isbn)) {
			coverIsbnSet.add(isbn);
		}
	}

	/**
	 * Returns a copy, so callers can change the list without touching the stored history.
	 */
	public ArrayList<String> getSearchTermHistory() {
		return new ArrayList<>(searchTermHistorySet);
	}

	public void addToSearchTermHistory(String searchTerm) {
		if (!searchTermHistorySet.contains(searchTerm)) {
			searchTermHistorySet.add(searchTerm);
		}
	}

	/**
	 * Returns null when the queue is empty, per Queue.poll.
	 */
	public DaisyBookDownloadQueueItem pollFromDaisyBookDownloadQueue() {
		return this.daisyBookDownloadQueue.poll();
	}

	public boolean containedByDaisyBookDownloadQueue(DaisyBookDownloadQueueItem daisyBookDownloadQueueItem) {
		return this.daisyBookDownloadQueue.contains(daisyBookDownloadQueueItem);
	}

	/**
	 * Items already queued are skipped, so each item is waiting at most once.
	 */
	public void addToDaisyBookDownloadQueue(DaisyBookDownloadQueueItem daisyBookDownloadQueueItem) {
		if (!containedByDaisyBookDownloadQueue(daisyBookDownloadQueueItem)) {
			this.daisyBookDownloadQueue.add(daisyBookDownloadQueueItem);
		}
	}

	public void removeFromDaisyBookDownloadQueue(DaisyBookDownloadQueueItem daisyBookDownloadQueueItem) {
		if (containedByDaisyBookDownloadQueue(daisyBookDownloadQueueItem)) {
			this.daisyBookDownloadQueue.remove(daisyBookDownloadQueueItem);
		}
	}

	public void clearDaisyBookDownloadQueue() {
		this.daisyBookDownloadQueue.clear();
	}

	/**
	 * null means nothing is cached for this request.
	 */
	public ArrayList<Genre> getCachedGenreList(GenreQueryRequest genreQueryRequest) {
		return this.genreListByRequestMap.get(genreQueryRequest);
	}

	public void cacheGenreList(GenreQueryRequest genreQueryRequest, ArrayList<Genre> genreList) {
		this.genreListByRequestMap.put(genreQueryRequest, genreList);
	}

	public void clearGenreCache() {
		this.genreListByRequestMap.clear();
	}

	public CatalogQueryResult getCachedCatalogQueryResult(CatalogQueryRequest catalogQueryRequest) {
		return this.catalogQueryResultByRequestMap.get(catalogQueryRequest);
	}

	public void cacheCatalogQueryResult(CatalogQueryRequest catalogQueryRequest,
	                                    CatalogQueryResult catalogQueryResult) {
		this.catalogQueryResultByRequestMap.put(catalogQueryRequest, catalogQueryResult);
	}

	public void clearCatalogQueryResultCache() {
		this.catalogQueryResultByRequestMap.clear();
	}

	public MediaLibraryQueryResult getCachedMediaLibraryQueryResult(MediaLibraryQueryRequest mediaLibraryQueryRequest) {
		return this.mlQueryResultByRequestMap.get(mediaLibraryQueryRequest);
	}

	public void cacheMediaLibraryQueryResult(MediaLibraryQueryRequest mediaLibraryQueryRequest,
	                                         MediaLibraryQueryResult mediaLibraryQueryResult) {
		this.mlQueryResultByRequestMap.put(mediaLibraryQueryRequest, mediaLibraryQueryResult);
	}

	public void clearMediaLibraryQueryResultCache() {
		this.mlQueryResultByRequestMap.clear();
	}

	public RegistrationData getRegistrationData() {
		return this.registrationData;
	}

	public void setRegistrationData(RegistrationData registrationData) {
		this.registrationData = registrationData;
	}

	/**
	 * Besides dropping the in-memory data, deletes the two ID-card photos when they exist.
	 */
	public void clearRegistrationDataCache() {
		this.registrationData = null;
		File photo1 = idCardPhoto1();
		if (photo1.exists()) photo1.delete();
		File photo2 = idCardPhoto2();
		if (photo2.exists()) photo2.delete();
	}

	/**
	 * Fixed file names under getExternalFilesDir(null); clearRegistrationDataCache uses the same
	 * paths to delete them.
	 */
	public static File idCardPhoto1() {
		return new File(getContext().getExternalFilesDir(null), "dokument1.jpg");
	}

	public static File idCardPhoto2() {
		return new File(getContext().getExternalFilesDir(null), "dokument2.jpg");
	}

}
