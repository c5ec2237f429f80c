/*
 * Runs audio playback of a parsed book as an Android service that activities bind to or send
 * action intents. onStartCommand turns most intents into MediaSession transport controls, so
 * intents, the notification buttons and media buttons all pass through the same callback, which
 * checks the shared state mState before it plays, pauses, stops or starts a BookNavigatorTask.
 * Loading a book runs DTBookParser in the background; on success it sets dtBook, moves mState from
 * PS_INITIALIZING to STATE_STOPPED and starts the run() loop on the main handler. run() polls the
 * MediaPlayer, advances the bookmark phrase by phrase and fades out for the sleep timer, and each
 * change reaches the UI through local broadcasts and the foreground notification.
 */
package de.tordanix.daisy_player_library.android.player;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.data.DTBook;
import de.tordanix.daisy_player_library.android.ui.activity.DaisyPlayerActivity;
import de.tordanix.daisy_player_library.android.util.DPLAndroidConstants;
import de.tordanix.daisy_player_library.android.util.LibraryInstance;
import de.tordanix.daisy_player_library.android.util.ShakeDetector;
import de.tordanix.daisy_player_library.android.util.ShortBackgroundTask;
import de.tordanix.daisy_player_library.core.BookParser;
import de.tordanix.daisy_player_library.core.data.AudioSequence;
import de.tordanix.daisy_player_library.core.data.Book;
import de.tordanix.daisy_player_library.core.data.Bookmark;
import de.tordanix.daisy_player_library.core.data.NavigationLevel;
import de.tordanix.daisy_player_library.core.exception.BookParserException;
import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Wiedergabedienst fuer Daisy-Buecher. Die Aktionen werden als Intents an den
 * Dienst geschickt und in onStartCommand() verarbeitet.
 */
public class DTPlayer extends Service implements OnPreparedListener, OnErrorListener, OnCompletionListener, OnSeekCompleteListener, Runnable, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Also used as NOTIFICATION_ID, so every notificationManager.notify() call replaces the
	 * notification that startForeground() posted instead of adding a second one.
	 */
	private static final int AUDIO_PLAYBACK_SERVICE_ID = 59123;

	// state while the book is being parsed
	private static final int PS_INITIALIZING = 89;

	/**
	 * Holds PlaybackStateCompat values plus PS_INITIALIZING; the usual path is NONE, then
	 * PS_INITIALIZING while parsing, then STOPPED, then BUFFERING in initMediaPlayer(), then
	 * PLAYING or PAUSED, and resetToDefaults() returns it to NONE; most handlers check it before
	 * they touch dtBook or mediaPlayer.
	 */
	private int mState = PlaybackStateCompat.STATE_NONE;

	/**
	 * Bounds of the value returned by calculateMediaPlayerVolume(); run() treats an exact
	 * VOLUME_MUTE as the end of the sleep timer.
	 */
	public static final float VOLUME_NORMAL = 1.0f;
	public static final float VOLUME_MUTE = 0f;

	/**
	 * Stays null until DTBookParser succeeds and is set back to null by resetToDefaults();
	 * handlers that dereference it without a null check rely on mState being a playback state,
	 * which is only reached after parsing succeeded.
	 */
	private DTBook dtBook = null;
	/**
	 * Kept so that a load request for a different folder can cancel a parse that is still running.
	 */
	private DTBookParser dtBookParser = null;
	/**
	 * Only the latest navigation task is kept; each new jump cancels the running one before it
	 * replaces it, and getAction()/getMilliseconds() let repeated rewind or fast-forward presses
	 * add up.
	 */
	private BookNavigatorTask bookNavigatorTask = null;

	/**
	 * Created anew by each initMediaPlayer() call and released and set to null by
	 * resetMediaPlayer(), so it is null before the first playback and after a stop.
	 */
	private MediaPlayer mediaPlayer;

	private LocalBroadcastManager localBroadcastManager;
	private Vibrator vibrator;
	private NotificationManager notificationManager;
	private final static int NOTIFICATION_ID = DTPlayer.AUDIO_PLAYBACK_SERVICE_ID;
	/**
	 * Acquired in play() only when the book has a remote URL, and released in pause().
	 */
	private WifiLock mWifiLock;
	private AudioManager mAudioManager;

	private DTPlayerSettings dtPlayerSettingsInstance;
	private LibraryInstance libraryInstance;
	private MediaSessionCompat mediaSession;
	private MediaControllerCompat mediaController;
	private Handler playbackHandler;
	/**
	 * Last volume passed to mediaPlayer.setVolume(), so run() calls setVolume only when the faded
	 * value actually changes.
	 */
	private float currentVolume = VOLUME_NORMAL;
	/**
	 * Start of the sleep-timer countdown; it is reset by play, jumps, a new timer, screen-on and
	 * shake, and each reset puts calculateMediaPlayerVolume() back at full volume.
	 */
	private long lastWakeTime = System.currentTimeMillis();
	/**
	 * Set by pause() and by navigation so that the next play() rebuilds the notification once;
	 * play() clears it again.
	 */
	private boolean mustUpdateNotification = true;
	/**
	 * False lets the first MediaPlayer error schedule one retry; the retry sets it to true, and
	 * run() clears it once the player is really playing, so only a second error in a row is
	 * reported to the user.
	 */
	private boolean priorMediaPlayerError = false;

	/**
	 * Activity Binder
	 *
	 */
	public class MyBinder extends Binder {
		/**
		 * Gives bound clients direct access to the service instance and its public getters.
		 */
		public DTPlayer getService() {
			return DTPlayer.this;
		}
	}

	/**
	 * The same binder is returned for every bind.
	 */
	private IBinder mBinder = new MyBinder();

	/**
	 * Beim Erstellen.
	 */
	@Override
	public void onCreate() {
		// Collects the system services and settings that the rest of the class uses, registers the
		// receivers and builds the media session with its callback; all later playback commands go
		// through that callback.
		super.onCreate();

		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		dtPlayerSettingsInstance = DTPlayerSettings.getInstance();
		libraryInstance = (LibraryInstance) getApplicationContext();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL lock created once here; play() and pause() only acquire and release it.
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

		// Headphones being unplugged pause playback; screen-on counts as user activity for the
		// sleep timer (see mMessageReceiver).
		IntentFilter headPhonefilter = new IntentFilter();
		headPhonefilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		headPhonefilter.addAction(Intent.ACTION_SCREEN_ON);
		// The same receiver is registered with the system here and with the local broadcast
		// manager for shake events; onDestroy() unregisters it from both.
		this.registerReceiver(mMessageReceiver, headPhonefilter);

		localBroadcastManager.registerReceiver(mMessageReceiver, new IntentFilter("shakeDetected"));

		mediaSession = new MediaSessionCompat(this, "PlayerService");
		// Lets the session receive hardware media buttons as well as transport controls from the
		// notification and from mediaController.
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		// Each callback first checks mState, so a command that arrives in an unsuitable state (for
		// example while the book is still being parsed) is ignored instead of touching a missing
		// player or book.
		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
				// The headset hook button is passed to HeadsetHelper instead of the default
				// play/pause handling of the session.
				KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) { // avoid handling of the UP event
						HeadsetHelper.getInstance().headsetButtonClicked();
					}
					// Consuming both DOWN and UP keeps the superclass from turning the same press
					// into another transport command.
					return true; // avoid sending multiple intents
				}

				return super.onMediaButtonEvent(mediaButtonEvent);
			}

			// Resumes only from PAUSED or STOPPED: a paused player is still prepared and is
			// started directly, while a stopped one has been released and is rebuilt from the
			// current bookmark; onPrepared()/onSeekComplete() then call play().
			@Override
			public void onPlay() {
				super.onPlay();

				if (mState == PlaybackStateCompat.STATE_PAUSED || mState == PlaybackStateCompat.STATE_STOPPED) {
					// Asks listeners to compare the local reading position with the stored one
					// before playback starts again; dtBook is set in both accepted states.
					compareReadingPositions(dtBook.getLocalURL(), dtBook.getCurrentBookmark(), true);

					lastWakeTime = System.currentTimeMillis();

					if (mState == PlaybackStateCompat.STATE_PAUSED) {
						mustUpdateNotification = true;
						play();

					} else if (mState == PlaybackStateCompat.STATE_STOPPED) {

						// The getCurrentBookmark method fails on an empty book, so we need to check this.
						Timber.d("onPlay: book is empty = %1$s", dtBook.isEmpty());
						if (!dtBook.isEmpty()) {
							initMediaPlayer();
						}
					}
				}
			}

			// Acts only while playing, buffering or connecting; audio focus is released before
			// pause() so another app can take over, and the current bookmark is then written to
			// local storage with the force flag.
			@Override
			public void onPause() {
				super.onPause();
				if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING
					|| mState == PlaybackStateCompat.STATE_CONNECTING) {
					giveUpAudioFocus();
					pause();

					// force store current bookmark in local storage
					dtBook.setCurrentBookmark(dtBook.getCurrentBookmark(), true);
				}
			}

			// From an active state it pauses first so the wake lock, shake detection and session
			// state are updated; from PAUSED it goes straight to the teardown; every other state
			// returns early. The teardown cancels navigation, releases focus and the MediaPlayer,
			// and leaves mState at STOPPED so the next play rebuilds the player.
			@Override
			public void onStop() {
				super.onStop();

				if (mState == PlaybackStateCompat.STATE_PLAYING ||
					mState == PlaybackStateCompat.STATE_BUFFERING || mState == PlaybackStateCompat.STATE_CONNECTING) {
					pause();
				} else if (mState != PlaybackStateCompat.STATE_PAUSED) {
					return;
				}
				if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
					bookNavigatorTask.cancel();
				}
				giveUpAudioFocus();
				resetMediaPlayer();
				mState = PlaybackStateCompat.STATE_STOPPED;
			}

			// Accepted in any state after parsing; the jump goes to the previous audio sequence at
			// the currently selected navigation level and runs in a BookNavigatorTask because the
			// search can be slow.
			@Override
			public void onSkipToPrevious() {
				super.onSkipToPrevious();
				if (mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_PAUSED ||
					mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING ||
					mState == PlaybackStateCompat.STATE_CONNECTING) {
					if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
						bookNavigatorTask.cancel();
					}
					lastWakeTime = System.currentTimeMillis();
					bookNavigatorTask = new BookNavigatorTask("action.previous", dtBook.getSelectedNavigationLevel());
					bookNavigatorTask.execute();
				}
			}

			// Same as onSkipToPrevious(), but searching forward at the selected navigation level.
			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				if (mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_PAUSED ||
					mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING ||
					mState == PlaybackStateCompat.STATE_CONNECTING) {
					if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
						bookNavigatorTask.cancel();
					}
					lastWakeTime = System.currentTimeMillis();
					bookNavigatorTask = new BookNavigatorTask("action.next", dtBook.getSelectedNavigationLevel());
					bookNavigatorTask.execute();
				}
			}

			// Each press jumps back 30 s; if a rewind task is still running its amount is added,
			// so a second press before the first finished gives 60000 ms. A running task of
			// another kind is cancelled without adding its amount.
			@Override
			public void onRewind() {
				super.onRewind();
				if (mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_PAUSED ||
					mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING ||
					mState == PlaybackStateCompat.STATE_CONNECTING) {
					long milliSeconds = 30000;
					if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
						if ("action.rewind".equals(bookNavigatorTask.getAction())) {
							milliSeconds += bookNavigatorTask.getMilliseconds();
						}
						bookNavigatorTask.cancel();
					}
					lastWakeTime = System.currentTimeMillis();
					bookNavigatorTask = new BookNavigatorTask("action.rewind", milliSeconds);
					bookNavigatorTask.execute();
				}
			}

			// Mirror of onRewind(): 30 s per press, added up while a fast-forward task is still
			// running, e.g. three quick presses give 90000 ms.
			@Override
			public void onFastForward() {
				super.onFastForward();
				if (mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_PAUSED ||
					mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING ||
					mState == PlaybackStateCompat.STATE_CONNECTING) {
					long milliSeconds = 30000;
					if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
						if ("action.fastforward".equals(bookNavigatorTask.getAction())) {
							milliSeconds += bookNavigatorTask.getMilliseconds();
						}
						bookNavigatorTask.cancel();
					}
					lastWakeTime = System.currentTimeMillis();
					bookNavigatorTask = new BookNavigatorTask("action.fastforward", milliSeconds);
					bookNavigatorTask.execute();
				}
			}

			// pos is measured inside the current navigation element, like
			// getElapsedOfCurrentNavigationElement(); the difference decides the direction, e.g.
			// elapsed 50000 and pos 20000 give a rewind of 30000, pos 80000 a fast-forward of
			// 30000, and pos equal to elapsed a fast-forward of 0.
			@Override
			public void onSeekTo(long pos) {
				super.onSeekTo(pos);
				if (mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_PAUSED ||
					mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING ||
					mState == PlaybackStateCompat.STATE_CONNECTING) {
					long millisecondsToJump = pos - DTPlayer.this.getElapsedOfCurrentNavigationElement();
					Timber.d("onSeekTo: millisecondsToJump=%1$d", millisecondsToJump);
					if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
						bookNavigatorTask.cancel();
					}
					lastWakeTime = System.currentTimeMillis();
					String navigationAction = millisecondsToJump < 0 ? "action.rewind" : "action.fastforward";
					bookNavigatorTask = new BookNavigatorTask(navigationAction, Math.abs(millisecondsToJump));
					bookNavigatorTask.execute();
				}
			}
		});

		// Controller on the service's own session; onStartCommand and other methods call its
		// transport controls so that intent commands run through the callback above.
		mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession.getSessionToken());
		// Main-looper handler for the run() polling loop; resetToDefaults() removes its pending
		// callbacks.
		playbackHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Does nothing unless a last book is stored; otherwise starts the service with action.loadbook
	 * and the stored local folder and remote URL.
	 */
	public static void loadLastBook(Context context, boolean startPlaybackAfterParsingWasSuccessful) {
		// load last played book?
		if (DTPlayerSettings.getInstance().hasLastBook()) {

			Intent startServiceIntent = new Intent(context, DTPlayer.class);
			startServiceIntent.setAction("action.loadbook");
			startServiceIntent.putExtra("string.datafolder", DTPlayerSettings.getInstance().getLastLocalURL());
			startServiceIntent.putExtra("string.streamurl", DTPlayerSettings.getInstance().getLastRemoteURL());
			startServiceIntent.putExtra("boolean.startPlaybackAfterParsingWasSuccessful", startPlaybackAfterParsingWasSuccessful);
			context.startService(startServiceIntent);

		}
	}

	/**
	 * Sends action.quit without a folder extra, which makes onStartCommand quit whatever book is
	 * loaded.
	 */
	public static void killPlayback(Context context) {
		Intent intent = new Intent(context, DTPlayer.class);
		intent.setAction("action.quit");
		context.startService(intent);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		// Reacts only while playing, buffering or connecting. Unplugged headphones pause through
		// the controller; screen-on or a shake during the sleep-timer fade vibrates for 300 ms as
		// feedback, and the new lastWakeTime lets the next run() tick restore full volume.
		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.d("broadcast intent: %1$s", intent.getAction());
			if (mState == PlaybackStateCompat.STATE_PLAYING ||
				mState == PlaybackStateCompat.STATE_BUFFERING || mState == PlaybackStateCompat.STATE_CONNECTING) {
				if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					mediaController.getTransportControls().pause();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals("shakeDetected")) {
					if (calculateMediaPlayerVolume() < VOLUME_NORMAL) {
						vibrator.vibrate(300);
					}
					lastWakeTime = System.currentTimeMillis();
				}
			}
		}
	};

	/**
	 * Verarbeite den Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action, such as when the system restarts this sticky service, is
		// ignored. Otherwise each action string selects one branch below; playback commands are
		// forwarded to the session callback, and the other branches check mState themselves.
		if (intent == null || intent.getAction() == null) {
			return START_STICKY;
		}

		Timber.d("onStartCommand: %1$d, %2$s", mState, intent.getAction());

		if (intent.getAction().equals("action.loadbook")) {

			// Daisy data already prepared?
			String dataFolder = intent.getStringExtra("string.datafolder");
			String streamUrl = intent.getStringExtra("string.streamurl");
			boolean startPlaybackAfterParsingWasSuccessful = intent.getBooleanExtra("boolean.startPlaybackAfterParsingWasSuccessful", false);

			Timber.d("main action: new data folder: %1$s, startPlaybackAfterParsingWasSuccessful=%2$s", dataFolder, startPlaybackAfterParsingWasSuccessful);

			// Only if there are new DTBook data available
			if (dataFolder != null && (new File(dataFolder)).exists()) {
				Timber.d("valid new data folder");
				// A parse for another folder, or a different loaded book, is torn down first;
				// resetToDefaults() sets mState to NONE so the parse below can start.
				if (dtBookParser != null && dtBookParser.isRunning() && !Objects.equals(dtBookParser.getDataFolder(), dataFolder)) {
					// parsing was initiated before, but on another book, so we cancel the BookParser and play the new requested book
					Timber.d("cancel due to parsing of different book in progress");
					resetToDefaults();

				} else if (dtBook != null && !Objects.equals(dtBook.getLocalURL(), dataFolder)) {
					// another book is loaded, so we reset the player to load the new requested book
					Timber.d("cancel due to different loaded book");
					resetToDefaults();
				}

				// Do not create a new task if there is one in progress
				Timber.d("should we start parsing? %1$s", mState == PlaybackStateCompat.STATE_NONE);
				// Parsing starts only from NONE; a repeated request for the same book while it is
				// parsing or already loaded only resends the playback state to the UI. A missing
				// or nonexistent folder skips the whole branch.
				if (mState == PlaybackStateCompat.STATE_NONE) {
					// Set before startForegroundService() so the notification title shows the
					// initializing label instead of the empty label.
					mState = PS_INITIALIZING;

					// run as foreground service while the book is parsed
					startForegroundService();

					// synchronize bookmarks
					synchronizeBookmarks(dataFolder);

					// initiate parsing
					dtBookParser = new DTBookParser(dataFolder, streamUrl, startPlaybackAfterParsingWasSuccessful);
					// The parser posts its result to dtBookParsingSuccessful() or
					// dtBookParsingFailed(), which then change mState again.
					dtBookParser.execute();
					Timber.d("book parser executed");

					// trigger external send broadcast
					Intent triggerReloadIntent = new Intent("reloadPlayerUI");
					// Asks the UI to reload now that a new book is being loaded.
					localBroadcastManager.sendBroadcast(triggerReloadIntent);

				} else {
					updatePlaybackStateInUI();
				}
			}
		} else if (intent.getAction().equals("action.playpause")) {
			// NONE means no book is loaded: the service still goes to the foreground with the
			// empty label, and if no last book is stored it quits itself after 3 s. States without
			// a case here, such as PS_INITIALIZING, are ignored.
			switch (mState) {
				case PlaybackStateCompat.STATE_NONE:

					// run as foreground service while the book is loaded
					startForegroundService();
					if (!DTPlayerSettings.getInstance().hasLastBook()) {
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								DTPlayer.killPlayback(DTPlayer.this);
							}
						}, 3000);
					}
					break;

				case PlaybackStateCompat.STATE_PAUSED:
				case PlaybackStateCompat.STATE_STOPPED:
					mediaController.getTransportControls().play();
					break;

				case PlaybackStateCompat.STATE_PLAYING:
				case PlaybackStateCompat.STATE_BUFFERING:
				case PlaybackStateCompat.STATE_CONNECTING:
					mediaController.getTransportControls().pause();
					break;
			}

		} else if (intent.getAction().equals("action.play")) {
			mediaController.getTransportControls().play();

		} else if (intent.getAction().equals("action.pause")) {
			mediaController.getTransportControls().pause();

		} else if (intent.getAction().equals("action.stop")) {
			mediaController.getTransportControls().stop();

		} else if (intent.getAction().equals("action.quit")) {
			// ensure we are processing the correct book
			String folderOfBookToQuit = intent.getStringExtra("string.folgerofbooktoquit");
			Timber.d("folderOfBookToQuit: %1$s", folderOfBookToQuit);

			// A null folder quits unconditionally; otherwise the folder must match the loaded
			// book, so a quit for a book that is no longer loaded, or sent when no book is loaded,
			// is ignored. Quitting also forgets the last played book.
			if (folderOfBookToQuit == null || (dtBook != null && dtBook.getLocalURL().equals(folderOfBookToQuit))) {
				Timber.d("quit action");

				// player has been stoped; clear last book information
				dtPlayerSettingsInstance.clearLastPlayedBook();

				destroyService();
			}

		} else if (intent.getAction().equals("action.previous")) {
			mediaController.getTransportControls().skipToPrevious();

		} else if (intent.getAction().equals("action.next")) {
			mediaController.getTransportControls().skipToNext();

		} else if (intent.getAction().equals("action.rewind")) {
			mediaController.getTransportControls().rewind();

		} else if (intent.getAction().equals("action.fastforward")) {
			mediaController.getTransportControls().fastForward();

		} else if (intent.getAction().equals("action.windtonewposition")) {
			// Spule an andere Position
			long milliseconds = intent.getLongExtra("long.milliseconds", -1);
			// -1 is the default when the extra is missing, so only requests carrying a
			// non-negative position reach the seek.
			if (milliseconds >= 0) {
				mediaController.getTransportControls().seekTo(milliseconds);
			}

		} else if (intent.getAction().equals("action.newdodpbookmark")) {
			// Jumps to a reference plus time offset; startPlaybackIfItWasPaused (default true)
			// decides in the task whether playback resumes after the jump.
			if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED ||
				mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_BUFFERING ||
				mState == PlaybackStateCompat.STATE_CONNECTING) {
				// Spring auf einen Pfad.
				// Kann nicht sofort ausgefuehrt werden, da die Suche lange dauert.
				// Deswegen wird ein ShortBackgroundTask ausgefuehrt
				if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
					bookNavigatorTask.cancel();
				}
				lastWakeTime = System.currentTimeMillis();
				bookNavigatorTask = new BookNavigatorTask(intent.getAction(), intent.getStringExtra("ncxref"),
					intent.getLongExtra("timeOffset", 0), intent.getBooleanExtra("startPlaybackIfItWasPaused", true));
				bookNavigatorTask.execute();
			}
		} else if (intent.getAction().equals("action.newnavigationlevel")) {
			if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED ||
				mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_BUFFERING ||
				mState == PlaybackStateCompat.STATE_CONNECTING) {
				// Neues Navigations-Level

				int levelValue = intent.getIntExtra("ing.navlevellevel", -1);
				// The default -1 and unchanged levels are ignored, and only values listed in
				// NavigationLevelValueArray are accepted; the notification is rebuilt because its
				// previous/next button labels include the level name.
				if (dtBook.getSelectedNavigationLevel() != null && levelValue != dtBook.getSelectedNavigationLevel().getLevel()) {
					if (Ints.contains(DPLCoreConstants.NavigationLevelValueArray, levelValue)) {
						dtBook.setSelectedNavigationLevel(new NavigationLevel(levelValue));
						this.updateNavigationLevelInUI();

						// Wichtig: es muss NOTIFICATION_ID verwendet werden, damit die bestehende Notification aktualisiert wird.
						notificationManager.notify(NOTIFICATION_ID, getServiceNotification());
					}
				}
			}
		} else if (intent.getAction().equals("action.newnplaybackrate")) {
			// the playback is paused while the playback rate is changed and restarted afterwards

			boolean pauseAndRestartPlayback = false;
			// Active playback is paused during the change and restarted afterwards; in PAUSED or
			// STOPPED only the stored rate changes; any other state returns. The rate reaches the
			// MediaPlayer only through adjustPlaybackRate() in play().
			if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING ||
				mState == PlaybackStateCompat.STATE_CONNECTING) {
				pauseAndRestartPlayback = true;
				pause();
			} else if (mState != PlaybackStateCompat.STATE_PAUSED && mState != PlaybackStateCompat.STATE_STOPPED) {
				return START_STICKY;
			}

			// The default 0 is accepted only if it appears in PlaybackRateValueArray; values that
			// are unchanged or not listed leave the rate as it is.
			float newPlaybackRate = intent.getFloatExtra("float.playbackrate", 0);
			if (newPlaybackRate != dtBook.getPlaybackRate() && Floats.contains(DPLAndroidConstants.PlaybackRateValueArray, newPlaybackRate)) {
				dtBook.setPlaybackRate(newPlaybackRate);
				this.updatePlaybackRateInUI();
			}

			if (pauseAndRestartPlayback) {
				play();
			}
		} else if (intent.getAction().equals("action.newsleeptimer")) {
			if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED ||
				mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_BUFFERING ||
				mState == PlaybackStateCompat.STATE_CONNECTING) {
				// A valid new timer value also restarts the countdown from now, e.g. choosing 15
				// gives full volume for 14 min 15 s after this moment; -1 (missing extra) and
				// unlisted values are ignored.
				int timer = intent.getIntExtra("int.timer", -1);
				if (timer != dtBook.getSleepTimer() && Ints.contains(DPLAndroidConstants.SleepTimerValueArray, timer)) {
					lastWakeTime = System.currentTimeMillis();
					dtBook.setSleepTimer(timer);
					this.updateSleepTimerInUI();
				}
			}

		} else if (intent.getAction().equals("action.createbookmark")) {
			if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED ||
				mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_BUFFERING ||
				mState == PlaybackStateCompat.STATE_CONNECTING) {

				// Adds the current position to the user bookmark list and resends the position so
				// the UI's bookmark flag updates.
				dtBook.addUserCreatedBookmark(dtBook.getCurrentBookmark());
				this.updatePlaybackPositionInUI();
			}
		} else if (intent.getAction().equals("action.removebookmark")) {
			if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED ||
				mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_BUFFERING ||
				mState == PlaybackStateCompat.STATE_CONNECTING) {
				Bookmark bookmarkToBeRemoved;
				try {
					// The bookmark arrives serialized as JSON; unparsable JSON or a bookmark that
					// loadBookmark() cannot resolve leaves the list unchanged.
					JSONObject json = new JSONObject(intent.getStringExtra("string.bookmarkserialized"));
					bookmarkToBeRemoved = dtBook.loadBookmark(json);

					// could not parse local bookmark
					if (bookmarkToBeRemoved == null) {
						return START_STICKY;
					}
				} catch (JSONException e) {
					return START_STICKY;
				}

				dtBook.removeUserCreatedBookmark(bookmarkToBeRemoved);
				this.updatePlaybackPositionInUI();
			}
		} else if (intent.getAction().equals("action.synchronizebookmarks")) {
			// Only while stopped or paused; false keeps the comparison from starting playback, and
			// the bookmark sync request follows it.
			if (mState == PlaybackStateCompat.STATE_STOPPED ||
				mState == PlaybackStateCompat.STATE_PAUSED) {
				//compare the reading positions and ask for synchronization
				compareReadingPositions(dtBook.getLocalURL(), dtBook.getCurrentBookmark(), false);
				//synchronize bookmarks
				synchronizeBookmarks(dtBook.getLocalURL());
			}
		} else if (intent.getAction().equals("action.requestuiupdate")) {
			// UI can ask for information about current playback position as well as playback state
			this.updateNavigationLevelInUI();
			// Answers a UI request by resending level, position, rate, state and sleep timer; each
			// method sends nothing when it lacks a book, except the state broadcast.
			this.updatePlaybackPositionInUI();
			this.updatePlaybackRateInUI();
			this.updatePlaybackStateInUI();
			this.updateSleepTimerInUI();
		}

		return START_STICKY;
	}

	/**
	 * Beim Zerstoeren.
	 */
	@Override
	public void onDestroy() {
		// Tears down playback through destroyService() before unregistering both receiver
		// registrations and releasing the media session, since the teardown still uses the
		// session.
		super.onDestroy();
		Timber.d("onDestroy");

		this.destroyService();

		unregisterReceiver(mMessageReceiver);
		localBroadcastManager.unregisterReceiver(mMessageReceiver);
		mediaSession.release();
	}

	/**
	 * Returning true asks the system to call onRebind() when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Foreground type media playback is passed only on API 30 and newer; older releases get type
	 * 0.
	 */
	private void startForegroundService() {
		int foregroundServiceType;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
		} else {
			foregroundServiceType = 0;
		}

		Timber.d("startForegroundService: type=%1$d", foregroundServiceType);

		// Run as foreground service with a notification, which also gives the user better visibility.
		try {
			// The same notification id as NOTIFICATION_ID, so later notify() calls update this
			// foreground notification.
			ServiceCompat.startForeground(this, AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification(), foregroundServiceType);

		} catch (Exception e) {
			// as of Android 12, the startForeground() method can throw a ForegroundServiceStartNotAllowedException
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
				Timber.e("ForegroundServiceStartNotAllowedException");
				destroyService();
			}
		}
	}

	/**
	 * Stops the run() loop first and cancels a running parse. Active states pause and then fall
	 * through into PAUSED, which releases focus and the MediaPlayer; STOPPED, NONE and
	 * PS_INITIALIZING have no player to release. It ends with mState NONE, no book, a state
	 * broadcast and an inactive session.
	 */
	private void resetToDefaults() {
		playbackHandler.removeCallbacks(this);
		if (dtBookParser != null && dtBookParser.isRunning()) {
			dtBookParser.cancel();
		}

		switch (mState) {

			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_BUFFERING:
			case PlaybackStateCompat.STATE_CONNECTING:
				pause();
				// fall through

			case PlaybackStateCompat.STATE_PAUSED:
				giveUpAudioFocus();
				resetMediaPlayer();
				break;
		}

		Timber.d("destroyService, set mState to none");
		mState = PlaybackStateCompat.STATE_NONE;

		dtBook = null;
		this.updatePlaybackStateInUI();

		if (mediaSession.isActive()) {
			mediaSession.setActive(false);
		}
	}

	/**
	 * Order matters: playback is reset first, then the notification is removed, the foreground
	 * state dropped and the service stopped, and finally the UI is told to reload so it shows the
	 * empty player.
	 */
	private void destroyService() {
		this.resetToDefaults();

		notificationManager.cancel(NOTIFICATION_ID);
		stopForeground(true);
		this.stopSelf();

		// trigger external send broadcast
		Intent triggerReloadIntent = new Intent("reloadPlayerUI");
		localBroadcastManager.sendBroadcast(triggerReloadIntent);
	}

	/**
	 * Neue Activity gebunden.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the same MyBinder each time.
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Liefere eine Notification fuer den Service zurueck.
	 *
	 * @return Notification des Wiedergabedienstes
	 */
	private Notification getServiceNotification() {

		// Title is the book title when loaded, the initializing label while parsing, and the empty
		// label in any other state.
		String bookTitle = (dtBook != null) ? dtBook.getTitle() : ((mState == PS_INITIALIZING) ?
			getResources().getString(R.string.labelDTPlayerInitialize) : getResources().getString(R.string.labelDTPlayerEmpty));

		// TaskStackBuilder + PendingIntent
		Intent intent = new Intent(this, DaisyPlayerActivity.class);
		// Builds the parent back stack so opening the player activity from the notification gives
		// normal back navigation.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(DaisyPlayerActivity.class);
		stackBuilder.addNextIntent(intent);
		// Each notification PendingIntent gets its own request code: 0 for opening the activity, 1
		// previous, 2 play or pause, 3 next, 4 quit.
		PendingIntent resultPendingIntent = this.createPendingIntent(stackBuilder, 0);

		// Delete Intent
		Intent actionIntentDelete = new Intent(this, DTPlayer.class);
		actionIntentDelete.setAction("action.quit");
		PendingIntent pendingIntentDelete = this.createPendingIntent(actionIntentDelete, 4);

		// Actions are added in the order previous, play/pause, next, quit, so the compact view
		// (indices 0, 1, 2) shows previous, play/pause and next; the quit intent is also the
		// delete intent for swiping the notification away.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, libraryInstance.getAppVariant().getNotificationChannelId())
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setSmallIcon(libraryInstance.getAppVariant().getNotificationIconResId()) // the status icon
			.setDeleteIntent(pendingIntentDelete)
			.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
				.setShowActionsInCompactView(0, 1, 2)
				.setMediaSession(mediaSession.getSessionToken()))

			.setOngoing(true)
			.setContentIntent(resultPendingIntent) // the action triggered when the notification is chosen
			.setContentTitle(bookTitle) // the notification's title
			.setSound(null); // set silent playback if notification apears

		// Previous Action Button
		String actionTitlePrevious = getResources().getString(R.string.buttonBackwards);
		// With a non-empty book the button label gets the selected navigation level's name
		// appended after a colon.
		if (dtBook != null && !dtBook.isEmpty()) {
			actionTitlePrevious = String.format("%1$s: %2$s", getResources().getString(R.string.buttonBackwards), dtBook.getSelectedNavigationLevel().getName());
		}

		Intent actionIntentPrevious = new Intent(this, DTPlayer.class);
		actionIntentPrevious.setAction("action.previous");
		PendingIntent pendingIntentPrevious = this.createPendingIntent(actionIntentPrevious, 1);

		builder.addAction(
			new NotificationCompat.Action.Builder(R.drawable.notification_prev, actionTitlePrevious,
				pendingIntentPrevious).build()
		);

		// Play Action Button
		if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING ||
			mState == PlaybackStateCompat.STATE_CONNECTING) {
			// Active states show a pause button, all others a play button; both use request code 2
			// with different actions.
			Intent actionIntent = new Intent(this, DTPlayer.class);
			actionIntent.setAction("action.pause");
			PendingIntent pendingIntent = this.createPendingIntent(actionIntent, 2);
			builder.addAction(
				new NotificationCompat.Action.Builder(R.drawable.notification_pause, getResources().getString(R.string.buttonPause),
					pendingIntent).build()
			);

		} else {
			Intent actionIntent = new Intent(this, DTPlayer.class);
			actionIntent.setAction("action.play");
			PendingIntent pendingIntent = this.createPendingIntent(actionIntent, 2);
			builder.addAction(
				new NotificationCompat.Action.Builder(R.drawable.notification_play, getResources().getString(R.string.buttonPlay),
					pendingIntent).build()
			);

		}

		// Next Action Button
		String actionTitleNext = getResources().getString(R.string.buttonForwards);
		// Same level-name suffix as the previous button.
		if (dtBook != null && !dtBook.isEmpty()) {
			actionTitleNext = String.format("%1$s: %2$s", getResources().getString(R.string.buttonForwards), dtBook.getSelectedNavigationLevel().getName());
		}

		Intent actionIntentNext = new Intent(this, DTPlayer.class);
		actionIntentNext.setAction("action.next");
		PendingIntent pendingIntentNext = this.createPendingIntent(actionIntentNext, 3);

		builder.addAction(
			new NotificationCompat.Action.Builder(R.drawable.notification_next, actionTitleNext,
				pendingIntentNext).build()
		);

		// Delete Action Button
		builder.addAction(
			new NotificationCompat.Action.Builder(R.drawable.notification_quit, getResources().getString(R.string.notificationDestroyAction),
				pendingIntentDelete).build()
		);

		// metadata
		if (dtBook != null && !dtBook.isEmpty()) {
			// Only a non-empty book has a current bookmark; the duration is that of the current
			// navigation element without its children, matching the elapsed value passed to the
			// session state in play() and pause().
			MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, dtBook.getAuthor())
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, dtBook.getTitle())
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, dtBook.getCurrentBookmark().getAudioSequence().getParentNavigationElement().getTitle())
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this.getDurationOfCurrentNavigationElement())
				.build();
			mediaSession.setMetadata(metadata);
		}

		// Building the notification also resends state and position, so each notify() call
		// refreshes the UI as well.
		this.updatePlaybackStateInUI();
		this.updatePlaybackPositionInUI();

		return builder.build();
	}

	/**
	 * FLAG_IMMUTABLE is added on API 23 and newer; FLAG_UPDATE_CURRENT lets a rebuilt notification
	 * reuse its PendingIntents with fresh extras.
	 */
	private PendingIntent createPendingIntent(TaskStackBuilder intent, int requestCode) {

		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = intent.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		} else {
			pendingIntent = intent.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return pendingIntent;
	}

	/**
	 * Same flags as above, for intents that start this service.
	 */
	private PendingIntent createPendingIntent(Intent intent, int requestCode) {
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		} else {
			pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return pendingIntent;
	}

	/**
	 * Requests the audio focus, so that only one app plays audio at a time.
	 *
	 * @return true if the audio focus was granted
	 */
	private boolean tryToGetAudioFocus() {
		// On API 26+ the request allows delayed gain: AUDIOFOCUS_REQUEST_DELAYED returns false but
		// sets mPlaybackDelayed, so a later AUDIOFOCUS_GAIN in onAudioFocusChange() starts
		// playback. Any result other than granted makes play() do nothing.
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			result = mAudioManager.requestAudioFocus(this.buildAudioFocusRequest());
		} else {
			result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		synchronized (mFocusLock) {
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				return true;
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) mPlaybackDelayed = true;
				return false;
			}
			return false;
		}
	}

	/**
	 * Giving up focus, let the next app take over.
	 *
	 * @return true if the audio focus was abandoned
	 */
	private boolean giveUpAudioFocus() {
		// On API 26+ a new request object with the same settings is passed to abandon the focus;
		// older releases abandon by listener.
		int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
			mAudioManager.abandonAudioFocusRequest(this.buildAudioFocusRequest()) :
			mAudioManager.abandonAudioFocus(this);
		synchronized (mFocusLock) {
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				return true;
			return false;
		}
	}

	/**
	 * On new APIs, build an audio focus request.
	 * We'll use AUDIOFOCUS_GAIN the whole time, since it's a long running focus event.
	 *
	 * @return audio focus request
	 */
	private AudioFocusRequest buildAudioFocusRequest() {
		// Request audio focus for playback
		AudioAttributes playbackAttributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
			.build();
		// AUDIOFOCUS_GAIN with delayed gain allowed, speech content type and this service as the
		// change listener.
		return new AudioFocusRequest.Builder((AudioManager.AUDIOFOCUS_GAIN))
			.setAudioAttributes(playbackAttributes)
			.setAcceptsDelayedFocusGain(true)
			.setOnAudioFocusChangeListener(this)
			.build();
	}

	// Audio focus

	// Is playback delayed
	private boolean mPlaybackDelayed = false;

	// Whether playback should be resumed when the audio focus is gained again.
	private boolean mResumeOnFocusGain = false;
	/**
	 * Guards mPlaybackDelayed and mResumeOnFocusGain, which both tryToGetAudioFocus() and
	 * onAudioFocusChange() write.
	 */
	private final Object mFocusLock = new Object();

	/**
	 * Handling the focus change.
	 *
	 * @param focusChange of audio focus
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Gain matters only if playback was delayed or paused by a transient loss; a permanent
		// loss pauses through the session; a transient loss, ducking included, pauses only the
		// MediaPlayer and marks playback for resumption.
		switch (focusChange) {

			case AudioManager.AUDIOFOCUS_GAIN:
				if (mPlaybackDelayed || mResumeOnFocusGain) {
					// Copied before the flags are cleared, because the branch below depends on
					// whether this gain answers a delayed request.
					boolean playbackWasDelayed = mPlaybackDelayed;
					synchronized (mFocusLock) {
						mPlaybackDelayed = false;
						mResumeOnFocusGain = false;
					}

					// resume
					// A delayed grant finds the prepared player still buffering; play() starts it.
					if (playbackWasDelayed && mState == PlaybackStateCompat.STATE_BUFFERING) {
						play();

					} else if (mState != PlaybackStateCompat.STATE_PLAYING) {
						// Not playing, e.g. paused: goes through the session callback, which
						// itself only resumes from PAUSED or STOPPED.
						mediaController.getTransportControls().play();

					} else {
						// mState is still PLAYING after a transient loss because only the
						// MediaPlayer was paused, so restarting it is enough.
						mediaPlayer.start();
					}
				}
				break;

			// A permanent loss clears both flags so a later gain does not restart playback; the
			// pause goes through onPause(), which also abandons focus.
			case AudioManager.AUDIOFOCUS_LOSS:
				synchronized (mFocusLock) {
					mResumeOnFocusGain = false;
					mPlaybackDelayed = false;
				}

				// stop and allow to try to gain the focus again later
				mediaController.getTransportControls().pause();
				break;

			// mState stays PLAYING here, so run() sees a player that is not playing and polls
			// every 1000 ms until the gain resumes it.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				synchronized (mFocusLock) {
					mResumeOnFocusGain = true;
					mPlaybackDelayed = false;
				}

				// pause and resume on audiofocus gain
				if (mState == PlaybackStateCompat.STATE_PLAYING) {
					mediaPlayer.pause();
				}
				break;
		}
	}

	/**
	 * (Re)-Initialising the MediaPlayer.
	 */
	private void initMediaPlayer() {
		// Always releases the previous player first, then prepares a new one asynchronously from
		// the current bookmark's file; onPrepared() and onSeekComplete() continue to play().
		this.resetMediaPlayer();

		File file;
		Intent sendingIntent = null;

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(
			new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build()
		);
		// Partial wake lock keeps the CPU running while audio plays with the screen off.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		mediaPlayer.setOnPreparedListener(this);  // just after creating
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this); // after seek has completed
		mediaPlayer.setOnCompletionListener(this);

		// BUFFERING is set before the notification is built so it shows a pause button and
		// onStop() accepts the state if setup fails.
		mState = PlaybackStateCompat.STATE_BUFFERING;
		notificationManager.notify(NOTIFICATION_ID, getServiceNotification());

		// A local file is preferred; only if it is missing is the remote URL combined with the
		// same file name, and with neither available the user gets the no-stream-URL message.
		file = new File(dtBook.getLocalURL(), (dtBook.getCurrentBookmark().getAudioSequence().getFileName()));
		if (!file.exists() && TextUtils.isEmpty(dtBook.getRemoteURL())) {
			sendingIntent = new Intent("showPlayerMessage");
			sendingIntent.putExtra("string.returnMessage", getResources().getString(R.string.messageNoStreamURL));

		} else {
			try {
				if (file.exists()) {
					mediaPlayer.setDataSource(file.getPath());

				} else {
					mediaPlayer.setDataSource(
						DPLCoreHelper.combineBaseUrlAndFileNameToUrl(
							dtBook.getRemoteURL(), dtBook.getCurrentBookmark().getAudioSequence().getFileName()
						)
					);
				}
				// Preparation finishes in onPrepared(), or in onError() if the source cannot be
				// loaded.
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException | IllegalStateException | IOException e) {
				Timber.e("Could not initialize media player: %1$s", e.getMessage());
				sendingIntent = new Intent("showPlayerMessage");
				sendingIntent.putExtra("string.returnMessage", getResources().getString(R.string.messageUnknownPlaybackError));
			}
		}

		// On failure the message is broadcast; if no receiver takes it the device vibrates three
		// pulses of 250 ms with 150 ms gaps (-1 means no repeat), and the session stop releases
		// the half-built player.
		if (sendingIntent != null) {
			// Send local broadcast. In case no one listens, let the device vibrate
			if (!localBroadcastManager.sendBroadcast(sendingIntent)) {
				vibrator.vibrate(new long[]{250, 150, 250, 150, 250, 150}, -1);
			}
			mediaController.getTransportControls().stop();
		}
	}

	/**
	 * Applies dtBook's playback rate; an IllegalStateException or NullPointerException from the
	 * player is ignored and the rate stays as it was.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void adjustPlaybackRate() {
		PlaybackParams params = new PlaybackParams();
		params.setSpeed(dtBook.getPlaybackRate());
		try {
			mediaPlayer.setPlaybackParams(params);

		} catch (IllegalStateException | NullPointerException e) {
			// nothing to do here
		}
	}

	/**
	 * Nothing happens unless audio focus is granted now; a delayed grant is resumed from
	 * onAudioFocusChange(). The rate is set before start(), and the session state carries position
	 * and rate so media controllers can extrapolate progress.
	 */
	private void play() {
		if (this.tryToGetAudioFocus()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.adjustPlaybackRate();
			}

			ShakeDetector.getInstance().enableDetection();
			// The WiFi lock is needed only for streamed books and is not acquired twice.
			if (!TextUtils.isEmpty(dtBook.getRemoteURL()) && !mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}

			mediaPlayer.start();

			mState = PlaybackStateCompat.STATE_PLAYING;
			mediaSession.setPlaybackState((new PlaybackStateCompat.Builder())
				.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP |
					PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
					PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD |
					PlaybackStateCompat.ACTION_SEEK_TO)
				.setState(mState, this.getElapsedOfCurrentNavigationElement(), dtBook.getPlaybackRate())
				.build()
			);

			// The session is activated on first playback and deactivated again in
			// resetToDefaults().
			if (!mediaSession.isActive()) {
				mediaSession.setActive(true);
			}

			if (mustUpdateNotification) {
				notificationManager.notify(NOTIFICATION_ID, getServiceNotification());
				mustUpdateNotification = false;
			}
			this.updatePlaybackStateInUI();
			this.updatePlaybackPositionInUI();
		}
	}

	/**
	 * Sets PAUSED even if the player was only buffering; it cancels a running navigation task,
	 * stops shake detection, releases the WiFi lock and always refreshes the notification. It
	 * reads dtBook, so it needs a loaded book.
	 */
	private void pause() {
		mustUpdateNotification = true;

		ShakeDetector.getInstance().disableDetection();
		if (bookNavigatorTask != null && bookNavigatorTask.isRunning()) {
			bookNavigatorTask.cancel();
		}
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}

		mState = PlaybackStateCompat.STATE_PAUSED;
		mediaSession.setPlaybackState((new PlaybackStateCompat.Builder())
			.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP |
				PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
				PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD |
				PlaybackStateCompat.ACTION_SEEK_TO)
			.setState(mState, this.getElapsedOfCurrentNavigationElement(), dtBook.getPlaybackRate())
			.build()
		);
		notificationManager.notify(NOTIFICATION_ID, getServiceNotification());
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer) */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// If the player already stands at the bookmark it plays at once; otherwise it seeks first,
		// e.g. a bookmark at 12000 ms with the player at 0 gives seekTo(12000), and
		// onSeekComplete() then plays.
		if (dtBook.getCurrentBookmark().getPositionInAudioSequence() == mp.getCurrentPosition()) {
			this.play();

		} else {
			mediaPlayer.seekTo((int) dtBook.getCurrentBookmark().getPositionInAudioSequence());
		}
	}

	/**
	 * Jump to new position.
	 *
	 * @param mp media player from call
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// The only seek issued is the one in onPrepared(), so completing it always means the
		// player is ready to start.
		this.play();
	}

	/**
	 * Reached when the whole audio file has played: continues with the next sequence at any level,
	 * which needs a new player; at the end of the book the sleep timer is switched off and
	 * playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		AudioSequence nextAudioSequence = dtBook.getCurrentBookmark().getAudioSequence().getNextAudioSequence(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY));
		if (nextAudioSequence != null) {
			dtBook.setCurrentBookmark(new Bookmark(nextAudioSequence), false);
			this.initMediaPlayer();

		} else {
			// book ended, so we turn off existing sleeptimer
			dtBook.setSleepTimer(DPLAndroidConstants.SLEEP_TIMER.DISABLED);
			this.updateSleepTimerInUI();

			mediaController.getTransportControls().stop();
		}
	}

	/**
	 * The first error schedules one rebuild after 5 s; a second error before run() has seen the
	 * player playing broadcasts a message (no-internet only for MEDIA_ERROR_IO without a connected
	 * network) and stops. Returning true marks the error as handled, so onCompletion() is not
	 * called for it.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(this.priorMediaPlayerError) {
			Intent sendingIntent = new Intent("showPlayerMessage");
			if (extra == MediaPlayer.MEDIA_ERROR_IO && !this.isInternetAvailable()) {
				sendingIntent.putExtra("string.returnMessage", getResources().getString(R.string.messageNoInternetConnection));

			} else {
				sendingIntent.putExtra("string.returnMessage", getResources().getString(R.string.messageUnknownPlaybackError));
			}

			// Send local broadcast. In case no one listens, let the device vibrate
			if (!localBroadcastManager.sendBroadcast(sendingIntent)) {
				vibrator.vibrate(new long[]{250, 150, 250, 150, 250, 150}, -1);
			}
			mediaController.getTransportControls().stop();

		} else {
			// try another time in 5 seconds
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					priorMediaPlayerError = true;
					initMediaPlayer();
				}
			}, 5000);
		}

		return true;
	}

	/**
	 * Polling loop started by dtBookParsingSuccessful() and stopped only by resetToDefaults():
	 * every 200 ms while the player plays, every 1000 ms otherwise. It keeps the bookmark in step
	 * with the player and applies the sleep-timer fade.
	 */
	@Override
	public void run() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			Bookmark bookmark = dtBook.getCurrentBookmark();

			// A tick with the player actually playing proves the last rebuild worked, so a later
			// error may retry once again.
			priorMediaPlayerError = false;

			boolean mustUpdateUI = false;

			// The UI is updated only when the whole-second value changes, e.g. 61600 to 61800 ms
			// stays in second 61 and sends nothing, while 61800 to 62000 ms does.
			if (TimeUnit.MILLISECONDS.toHours(mediaPlayer.getCurrentPosition()) != TimeUnit.MILLISECONDS.toHours(bookmark.getPositionInAudioSequence())) {
				mustUpdateUI = true;
			} else if (TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getCurrentPosition()) != TimeUnit.MILLISECONDS.toMinutes(bookmark.getPositionInAudioSequence())) {
				mustUpdateUI = true;
			} else if (TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition()) != TimeUnit.MILLISECONDS.toSeconds(bookmark.getPositionInAudioSequence())) {
				mustUpdateUI = true;
			}

			// Past the clip end the bookmark moves to the next sequence. If it is in the same file
			// and starts where this clip ends (clipEnd 5400, next clipBegin 5400) the player keeps
			// running; otherwise it is rebuilt. Without a next sequence the bookmark stays, and
			// onCompletion() handles the end of the file.
			if (mediaPlayer.getCurrentPosition() >= bookmark.getAudioSequence().getClipEnd()) {
				AudioSequence nextAudioSequence = bookmark.getAudioSequence().getNextAudioSequence(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY));
				if (nextAudioSequence != null) {
					boolean isStreamedFromSameSource = bookmark.getAudioSequence().getFileName().equals(nextAudioSequence.getFileName()) &&
						bookmark.getAudioSequence().getClipEnd() == nextAudioSequence.getClipBegin();
					dtBook.setCurrentBookmark(new Bookmark(nextAudioSequence), false);
					if (!isStreamedFromSameSource) {
						this.initMediaPlayer();
					} else if (nextAudioSequence.getParentNavigationElement() != bookmark.getAudioSequence().getParentNavigationElement()) {
						// The next phrase belongs to another heading: the UI learns its name with the state.
						this.updatePlaybackStateInUI();
					}
				}

			} else {
				// Inside the clip the bookmark follows the player's position.
				dtBook.setCurrentBookmark(new Bookmark(bookmark.getAudioSequence(), mediaPlayer.getCurrentPosition()), false);
			}

			if (mustUpdateUI) {
				this.updatePlaybackPositionInUI();
			}

			// Once the fade reaches VOLUME_MUTE with a timer set, playback stops through the
			// session; otherwise the new fade value is applied to both channels.
			float newMediaPlayerVolume = this.calculateMediaPlayerVolume();
			if (newMediaPlayerVolume == VOLUME_MUTE && dtBook.getSleepTimer() != DPLAndroidConstants.SLEEP_TIMER.DISABLED) {
				mediaController.getTransportControls().stop();

			} else if (newMediaPlayerVolume != currentVolume) {
				mediaPlayer.setVolume(newMediaPlayerVolume, newMediaPlayerVolume);
				currentVolume = newMediaPlayerVolume;
			}

			// Reposts itself whatever happened above, so one post keeps the loop alive.
			playbackHandler.postDelayed(this, 200);
		} else {
			playbackHandler.postDelayed(this, 1000);
		}
	}

	/**
	 * Listeners are removed first so the released player cannot call back into the service; the
	 * player is then stopped if playing, reset, released and set to null.
	 */
	private void resetMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.setOnPreparedListener(null);  // just after creating
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.setOnSeekCompleteListener(null); // after seek has completed
			mediaPlayer.setOnCompletionListener(null);

			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Position inside the current navigation element; 0 when no book or an empty book is loaded.
	 */
	private long getElapsedOfCurrentNavigationElement() {
		return (dtBook != null && !dtBook.isEmpty()) ?
			dtBook.getCurrentBookmark().getPositionInNavigationElement() : 0;
	}

	/**
	 * Duration of the current navigation element excluding its child elements; 0 without a
	 * non-empty book.
	 */
	private long getDurationOfCurrentNavigationElement() {
		return (dtBook != null && !dtBook.isEmpty()) ?
			dtBook.getCurrentBookmark().getAudioSequence().getParentNavigationElement().getDurationWithoutChildNavigationElements() : 0;
	}

	/**
	 * Sends the selected level's name, but only when a book with a selected level is loaded.
	 */
	private void updateNavigationLevelInUI() {
		if (dtBook != null && dtBook.getSelectedNavigationLevel() != null) {
			Intent sendingIntent = new Intent("navigationlevelchanged");
			sendingIntent.putExtra("string.navlevelname", dtBook.getSelectedNavigationLevel().getName());
			localBroadcastManager.sendBroadcast(sendingIntent);
		}
	}

	/**
	 * Sends element and whole-book progress together with whether the current bookmark is in the
	 * user bookmark list; nothing is sent without a non-empty book.
	 */
	private void updatePlaybackPositionInUI() {
		if (dtBook != null && !dtBook.isEmpty()) {
			Bookmark bookmark = dtBook.getCurrentBookmark();
			Intent sendingIntent = new Intent("playbackpositionchanged");
			sendingIntent.putExtra("long.elapsed", this.getElapsedOfCurrentNavigationElement());
			sendingIntent.putExtra("long.duration", this.getDurationOfCurrentNavigationElement());
			sendingIntent.putExtra("long.totalelapsed", bookmark.getPositionInBook());
			sendingIntent.putExtra("long.totalduration", dtBook.getRootNavigationElement().getDuration());
			sendingIntent.putExtra("boolean.adbookmark", dtBook.getUserCreatedBookmarkList().contains(bookmark));
			localBroadcastManager.sendBroadcast(sendingIntent);
		}
	}

	/**
	 * Sends the book's rate; nothing without a book.
	 */
	private void updatePlaybackRateInUI() {
		if (dtBook != null) {
			Intent sendingIntent = new Intent("playbackratechanged");
			sendingIntent.putExtra("float.playbackrate", dtBook.getPlaybackRate());
			localBroadcastManager.sendBroadcast(sendingIntent);
		}
	}

	/**
	 * Always sent, even without a book, so the UI also learns of NONE; book, chapter and page
	 * details are added only when available.
	 */
	private void updatePlaybackStateInUI() {
		Intent sendingIntent = new Intent("playbackstatechanged");
		sendingIntent.putExtra("int.newstate", mState);
		if (dtBook != null) {
			sendingIntent.putExtra("string.bookauthor", dtBook.getAuthor());
			sendingIntent.putExtra("string.booktitle", dtBook.getTitle());
			if (!dtBook.isEmpty()) {
				sendingIntent.putExtra("string.chaptername", dtBook.getCurrentBookmark().getAudioSequence().getParentNavigationElement().getTitle());
				if (dtBook.getCurrentBookmark().getAudioSequence().getParentPage() != null) {
					sendingIntent.putExtra("string.pagenumber", dtBook.getCurrentBookmark().getAudioSequence().getParentPage().toString());
				}
			}
		}
		localBroadcastManager.sendBroadcast(sendingIntent);
	}

	/**
	 * Sends the timer value; nothing without a book.
	 */
	private void updateSleepTimerInUI() {
		if (dtBook != null) {
			Intent sendingIntent = new Intent("sleeptimerchanged");
			sendingIntent.putExtra("int.timer", dtBook.getSleepTimer());
			localBroadcastManager.sendBroadcast(sendingIntent);
		}
	}

	/**
	 * Send broadcast message to compare the reading positions
	 *
	 * @param localBookmarkFolder local folder of the book
	 */
	private void compareReadingPositions(String localBookmarkFolder, Bookmark bookmark, boolean startPlaybackIfItWasPaused) {
		// Only with a non-empty folder and bookmark upload enabled; if the bookmark is null or
		// cannot be serialized, the broadcast is sent without the serialized-position extra.
		if (!TextUtils.isEmpty(localBookmarkFolder) && dtPlayerSettingsInstance.getUploadBookmarks()) {
			Intent sendingIntent = new Intent("CompareReadingPositions");
			sendingIntent.putExtra("string.localurl", localBookmarkFolder);
			sendingIntent.putExtra("boolean.startplaybackifitwaspaused", startPlaybackIfItWasPaused);

			// put new extra containing the serialized local reading position.
			String localReadingPositionSerialized = null;
			try {
				// don't serialize "null"
				if (bookmark != null) {
					localReadingPositionSerialized = bookmark.dodpBookmarkToJson().toString();
				}
			} catch (JSONException e) {
				// nothing to do
			}

			// only provide a serialized reading position if one could be successfully serialized
			if (localReadingPositionSerialized != null) {
				sendingIntent.putExtra("string.localreadingpositionseriallized",
					localReadingPositionSerialized);
			}

			localBroadcastManager.sendBroadcast(sendingIntent);
		}
	}

	/**
	 * Send broadcast message to synchronize the bookmarks
	 *
	 * @param localBookmarkFolder local folder of the book
	 */
	private void synchronizeBookmarks(String localBookmarkFolder) {
		// Same conditions as compareReadingPositions(); the upload time is recorded before the
		// sync request is broadcast.
		if (!TextUtils.isEmpty(localBookmarkFolder) && dtPlayerSettingsInstance.getUploadBookmarks()) {
			dtPlayerSettingsInstance.setLastBookmarkUpload(System.currentTimeMillis());
			Intent sendingIntent = new Intent("synchronizeBookmarks");
			sendingIntent.putExtra("string.localurl", localBookmarkFolder);
			localBroadcastManager.sendBroadcast(sendingIntent);
		}
	}

	/**
	 * With a timer of N minutes, counted from lastWakeTime, volume stays full until N min minus 45
	 * s and then falls in 0.1 steps. For N = 10: fade starts at 555000 ms; at 577500 ms
	 * (22500/45000)*10 rounds to 5, giving 0.5; at 599999 ms it rounds to 10, giving 0, and run()
	 * stops playback. Needs a loaded book.
	 */
	public float calculateMediaPlayerVolume() {
		if (dtBook.getSleepTimer() != DPLAndroidConstants.SLEEP_TIMER.DISABLED) {
			long decreaseVolumeFrom = dtBook.getSleepTimer() * 60 * 1000 - 45 * 1000;  // decrease in the last 45 seconds
			long stopPlaybackAt = dtBook.getSleepTimer() * 60 * 1000;
			long millisecondsSinceWake = System.currentTimeMillis() - lastWakeTime;
			if (millisecondsSinceWake < decreaseVolumeFrom) {
				return VOLUME_NORMAL;

			} else if (millisecondsSinceWake >= decreaseVolumeFrom && millisecondsSinceWake < stopPlaybackAt) {
				return VOLUME_NORMAL - ((float) Math.round((((float) millisecondsSinceWake - (float) decreaseVolumeFrom) / (float) 45000) * 10) / 10);

			} else {
				return VOLUME_MUTE;
			}
		} else {
			return VOLUME_NORMAL;
		}
	}

	/**
	 * Null until a book has been parsed.
	 */
	public DTBook getDTBook() {
		return dtBook;
	}

	/**
	 * May return the internal PS_INITIALIZING value as well as PlaybackStateCompat constants.
	 */
	public int getPlaybackState() {
		return (mState);
	}

	/**
	 * STOPPED and NONE count as not at a bookmark; in the other states the check uses the user
	 * bookmark list's contains().
	 */
	public boolean isAtBookmark() {
		return ((mState == PlaybackStateCompat.STATE_PAUSED || mState == PlaybackStateCompat.STATE_PLAYING ||
			mState == PlaybackStateCompat.STATE_BUFFERING || mState == PlaybackStateCompat.STATE_CONNECTING) &&
			dtBook.getUserCreatedBookmarkList().contains(dtBook.getCurrentBookmark()));
	}

	/**
	 * True only after parsing succeeded and until the next reset.
	 */
	public boolean isBookLoaded() {
		return (dtBook != null);
	}

	/**
	 * Buffering and connecting count as playing, matching the pause/play choice in the
	 * notification.
	 */
	public boolean isPlaying() {
		return (mState == PlaybackStateCompat.STATE_BUFFERING || mState == PlaybackStateCompat.STATE_CONNECTING || mState == PlaybackStateCompat.STATE_PLAYING);
	}

	/**
	 * Uses the active network's state; no active network counts as offline.
	 */
	public boolean isInternetAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
	}

	/**
	 * Hintergrundaufgabe um das XML zu parsen und das Multimedia-Informationsobjekt zu bauen.
	 *
	 */
	private class DTBookParser extends ShortBackgroundTask {
		/**
		 * Parameters for one parse; dataFolder also tells onStartCommand whether a running parse
		 * belongs to the requested book.
		 */
		private String dataFolder;
		private String streamUrl;
		private boolean startPlaybackAfterParsingWasSuccessful;

		/**
		 * The start flag is kept for dtBookParsingSuccessful(), which decides whether playback
		 * begins on its own.
		 */
		public DTBookParser(String dataFolder, String streamUrl, boolean pStartPlaybackAfterParsingWasSuccessful) {
			this.dataFolder = dataFolder;
			this.streamUrl = streamUrl;
			this.startPlaybackAfterParsingWasSuccessful = pStartPlaybackAfterParsingWasSuccessful;

			Timber.d("startPlaybackAfterParsingWasSuccessful: %1$s", startPlaybackAfterParsingWasSuccessful);
		}

		/**
		 * Parsing takes at least one second, e.g. a 300 ms parse sleeps 700 ms more. An optional
		 * cover.png in the book folder is decoded. A cancelled task delivers neither success nor
		 * failure; otherwise the result is posted through the task's handler.
		 */
		@Override
		public void executeInBackground() {
			try {
				long startTime = System.currentTimeMillis();

				Book book = (new BookParser(dataFolder, streamUrl)).parseBook();
				long waitingTime = 1000 - (System.currentTimeMillis() - startTime); // make sure, parsing takes at least one second
				if (waitingTime > 0) {
					try {
						Thread.sleep(waitingTime);

					} catch (InterruptedException e) {
						// nothing to do here
					}
				}

				File coverFile = new File(book.getLocalURL(), "cover.png");
				Bitmap coverBitmap = (coverFile.exists()) ? BitmapFactory.decodeFile(coverFile.getAbsolutePath()) : null;

				Timber.d("book parser of %1$s successful, cancelled=%2$s", dataFolder, isCancelled());
				if (!isCancelled()) {
					final DTBook parsedDtBook = new DTBook(book, coverBitmap);
					getHandler().post(() -> dtBookParsingSuccessful(parsedDtBook));
				}

			} catch (BookParserException e) {
				Timber.d("book parser of %1$s failed, cancelled=%2$s", dataFolder, isCancelled());
				if (!isCancelled()) {
					// The message is the general playback-error text, a blank line, then the
					// parser's exception message.
					getHandler().post(() -> dtBookParsingFailed(String.format("%1$s\n\n%2$s",
						LibraryInstance.getLibContext().getResources().getString(R.string.messageBookPlaybackError), e.getMessage())));
				}
			}
		}

		/**
		 * Compared with a new load request's folder in onStartCommand.
		 */
		public String getDataFolder() {
			return dataFolder;
		}

		/**
		 * Stores the book, sets STOPPED, refreshes the notification and starts the run() loop;
		 * playback then starts through the session, whose onPlay() builds the player from STOPPED,
		 * or else only the state is broadcast.
		 */
		private void dtBookParsingSuccessful(DTBook pDTBook) {
			dtBook = pDTBook;
			mState = PlaybackStateCompat.STATE_STOPPED;

			// Wichtig: es muss NOTIFICATION_ID verwendet werden, damit die bestehende Notification aktualisiert wird.
			notificationManager.notify(NOTIFICATION_ID, getServiceNotification());
			playbackHandler.postDelayed(DTPlayer.this, 200);

			Intent triggerReloadIntent = new Intent("reloadPlayerUI");
			localBroadcastManager.sendBroadcast(triggerReloadIntent);

			Timber.d("after parsing: startPlaybackAfterParsingWasSuccessful=%1$s", startPlaybackAfterParsingWasSuccessful);
			if (startPlaybackAfterParsingWasSuccessful) {
				mediaController.getTransportControls().play();

			} else {
				updatePlaybackStateInUI();
			}
		}

		/**
		 * Clears the last played book so loadLastBook() does not retry the broken book, then tears
		 * the service down.
		 */
		private void dtBookParsingFailed(String errorMessage) {
			Intent sendingIntent = new Intent("showPlayerMessage");
			sendingIntent.putExtra("string.returnMessage", errorMessage);

			localBroadcastManager.sendBroadcast(sendingIntent);

			dtPlayerSettingsInstance.clearLastPlayedBook();

			destroyService();
		}
	}

	/**
	 * Background task to handle the navigation between the navigation elements.
	 *
	 */
	private class BookNavigatorTask extends ShortBackgroundTask {
		/**
		 * Which fields are used depends on action: level for previous and next, milliSeconds for
		 * rewind and fast-forward, ncxref and timeOffset for a bookmark jump.
		 */
		private String action;
		private NavigationLevel level;
		private String ncxref;
		private long milliSeconds;
		private long timeOffset;
		private boolean startPlaybackIfItWasPaused;

		/**
		 * Previous/next at a navigation level; playback always resumes at the target.
		 */
		public BookNavigatorTask(String action, NavigationLevel level) {
			this.action = action;
			this.level = level;
			this.startPlaybackIfItWasPaused = true;
		}

		/**
		 * Relative jump by a non-negative amount; playback always resumes at the target.
		 */
		public BookNavigatorTask(String action, long milliSeconds) {
			this.action = action;
			this.milliSeconds = milliSeconds;
			this.startPlaybackIfItWasPaused = true;
		}

		/**
		 * Bookmark jump; the flag decides whether playback resumes afterwards or the player is
		 * stopped at the new position.
		 */
		public BookNavigatorTask(String action, String ncxref, long timeOffset, boolean startPlaybackIfItWasPaused) {
			this.action = action;
			this.ncxref = ncxref;
			this.timeOffset = timeOffset;
			this.startPlaybackIfItWasPaused = startPlaybackIfItWasPaused;
		}

		/**
		 * Only the MediaPlayer is paused; mState stays PLAYING so the task's end can either
		 * rebuild the player or simply restart it.
		 */
		@Override
		public void executeStillInForeground() {
			// The mediaPlayer is paused before the new position is searched.
			// initMediaPlayer() decides if playback is started or not.
			if (mState == PlaybackStateCompat.STATE_PLAYING) {
				mediaPlayer.pause();
			}
		}

		/**
		 * Moves the current bookmark in the background when a target exists and the task was not
		 * cancelled, then posts the follow-up to the handler. A failed search or a cancelled task
		 * changes nothing and only restarts a player that was playing before.
		 */
		@Override
		public void executeInBackground() {
			boolean canSeekPlayback = false;

			if (action.equals("action.previous")) {
				if (dtBook != null && dtBook.getCurrentBookmark() != null) {
					AudioSequence audioSequence = dtBook.getCurrentBookmark().getAudioSequence().getPreviousAudioSequence(level);
					if (audioSequence != null && !this.isCancelled()) {
						canSeekPlayback = true;
						dtBook.setCurrentBookmark(new Bookmark(audioSequence), false);
					}
				}
			} else if (action.equals("action.next")) {
				if (dtBook != null && dtBook.getCurrentBookmark() != null) {
					AudioSequence audioSequence = dtBook.getCurrentBookmark().getAudioSequence().getNextAudioSequence(level);
					if (audioSequence != null && !this.isCancelled()) {
						canSeekPlayback = true;
						dtBook.setCurrentBookmark(new Bookmark(audioSequence), false);
					}
				}
			} else if (action.equals("action.rewind")) {
				if (dtBook != null && dtBook.getCurrentBookmark() != null) {
					Timber.d("executeInBackground: backwards=%1$d", milliSeconds);
					Bookmark bookmark = dtBook.getCurrentBookmark().rewindMilliSeconds(milliSeconds);
					if (bookmark != null && !this.isCancelled()) {
						canSeekPlayback = true;
						dtBook.setCurrentBookmark(bookmark, false);
					}
				}
			} else if (action.equals("action.fastforward")) {
				if (dtBook != null && dtBook.getCurrentBookmark() != null) {
					Timber.d("executeInBackground: forewards=%1$d", milliSeconds);
					Bookmark bookmark = dtBook.getCurrentBookmark().fastForwardMilliSeconds(milliSeconds);
					if (bookmark != null && !this.isCancelled()) {
						canSeekPlayback = true;
						dtBook.setCurrentBookmark(bookmark, false);
					}
				}
			} else if (action.equals("action.newdodpbookmark")) {
				if (dtBook != null && !dtBook.isEmpty()) {
					AudioSequence audioSequence = dtBook.getRootNavigationElement().getAudioSequenceForDODPBookmark(ncxref, timeOffset);
					if (!this.isCancelled() && audioSequence != null) {
						canSeekPlayback = true;

						// The reference's offset is mapped into the clip, e.g. clipBegin 10000,
						// timeOffset 4000 and a sequence offset of 3000 give 11000.
						long newPosition = (audioSequence.getClipBegin() + timeOffset) - audioSequence.getDODPTimeOffset();
						dtBook.setCurrentBookmark(new Bookmark(audioSequence, newPosition), false);
					}
				}
			}

			// in case the task was not cancelled, play the new position
			if (!this.isCancelled() && canSeekPlayback) {
				// Resuming rebuilds the player at the new bookmark, which starts playback even
				// from PAUSED or STOPPED; otherwise the notification and position are refreshed
				// and the session stop releases any player, leaving the new bookmark to be played
				// on the next play.
				getHandler().post(() -> {
					if (startPlaybackIfItWasPaused) {
						lastWakeTime = System.currentTimeMillis();
						mustUpdateNotification = true;
						initMediaPlayer();

					} else {
						notificationManager.notify(NOTIFICATION_ID, getServiceNotification());
						updatePlaybackPositionInUI();
						mediaController.getTransportControls().stop();
					}
				});

			} else {
				// Restarts the player paused in executeStillInForeground() when nothing moved or
				// the task was cancelled.
				getHandler().post(() -> {
					if (mState == PlaybackStateCompat.STATE_PLAYING) {
						mediaPlayer.start();
					}
				});
			}
		}

		/**
		 * Lets onRewind() and onFastForward() see whether the running task is of the same kind.
		 */
		public String getAction() {
			return action;
		}

		/**
		 * Amount still pending in a running rewind or fast-forward, added to the next press of the
		 * same kind.
		 */
		public long getMilliseconds() {
			return milliSeconds;
		}
	}
}
