/*
 * Gathers the fixed values the library's parts share: the playback rates and sleep-timer minutes
 * offered to the user, the file names kept per issue, action strings for the player with the extra
 * keys each action takes, broadcast names with their extra keys, and two int codes. Every field in
 * the nested interfaces is implicitly public static final. The strings and ints are therefore
 * compile-time constants that compiled callers embed, so a changed value reaches them only after
 * they are rebuilt.
 */
package de.tordanix.daisy_player_library.android.util;

public class DPLAndroidConstants {
    /** The values shown for the user for playback speed */
    public static final float[] PlaybackRateValueArray = new float[] {0.6f, 0.8f, 1f, 1.2f, 1.4f, 1.6f, 1.8f, 2f, 2.2f, 2.4f, 2.6f, 2.8f, 3f};

    /** The values in minutes shown for the user to select for the sleep timer. */
    public static final int[] SleepTimerValueArray = new int[] {0, 5, 10, 15, 20, 30, 45, 60};

    // Names of files used for saved settings per issue
	public interface FILE_NAME {
        /**
         * These are bare file names with no directory part, so they resolve against whatever
         * folder the calling code joins them to.
         */
        String BOOK_SETTINGS = "settings.json";
        String COVER = "cover.png";
        String CURRENT_BOOKMARK = "current_bookmark.json";
        String USER_CREATED_BOOKMARKS = "user_created_bookmarks.json";
    }

    /** Actions and their attributes which can be communicated to the player service */
    public interface PLAYER_ACTION {
        /**
         * All values in this interface differ from one another. Each PLAYER_ACTION_..._ATTRIBUTES
         * interface below holds the extra keys for the action whose name matches it.
         */
        String LOAD_BOOK_ACTION = "action.loadbook";
        String REWIND_ACTION = "action.rewind";
        String PREV_ACTION = "action.previous";
        String STOP_ACTION = "action.stop";
        String PLAY_PAUSE_ACTION = "action.playpause";
        String PAUSE_ACTION = "action.pause";
        String PLAY_ACTION = "action.play";
        String NEXT_ACTION = "action.next";
        String FAST_FORWARD_ACTION = "action.fastforward";
        String QUIT_ACTION = "action.quit";
        String WIND_TO_NEW_POSITION_ACTION = "action.windtonewposition";
        String NEW_DODP_BOOKMARK_ACTION = "action.newdodpbookmark";
        String NEW_NAVIGATION_LEVEL_ACTION = "action.newnavigationlevel";
        String NEW_PLAYBACK_RATE_ACTION = "action.newnplaybackrate";
        String NEW_SLEEP_TIMER_ACTION = "action.newsleeptimer";
        String REQUEST_UI_UPDATE_ACTION = "action.requestuiupdate";
        String CREATE_BOOKMARK_ACTION = "action.createbookmark";
        String REMOVE_BOOKMARK_ACTION = "action.removebookmark";
        String SYNCHRONIZE_BOOKMARKS_ACTION = "action.synchronizebookmarks";
    }

	public interface PLAYER_ACTION_LOAD_BOOK_ATTRIBUTES {
        String STRING_STREAM_URL = "string.streamurl";
        String STRING_DATA_FOLDER = "string.datafolder";
        String BOOLEAN_START_PLAYBACK_AFTER_PARSING_WAS_SUCCESSFUL = "boolean.startPlaybackAfterParsingWasSuccessful";
    }

    public interface PLAYER_ACTION_QUIT_ATTRIBUTES {
        String STRING_FOLDER_OF_BOOK_TO_QUIT = "string.folgerofbooktoquit";
    }

    public interface PLAYER_ACTION_WIND_TO_NEW_POSITION_ATTRIBUTES {
        String LONG_MILLISECONDS = "long.milliseconds";
    }

    /**
     * Unlike most keys in this class, these strings carry no type prefix such as "long." or
     * "string.".
     */
    public interface PLAYER_ACTION_NEW_DODP_BOOKMARK_ATTRIBUTES {
        String LONG_TIME_OFFSET = "timeOffset";
        String STRING_NCXREF = "ncxref";
        String BOOLEAN_START_PLAYBACK_IF_IT_WAS_PAUSED = "startPlaybackIfItWasPaused";
    }

	public interface PLAYER_ACTION_NEW_NAVIGATION_LEVEL_ATTRIBUTES {
        /**
         * Holds the same string as NAVIGATION_LEVEL_CHANGED_ATTRIBUTES.STRING_NAME. The two are
         * separate constants, so editing one does not change the other.
         */
        String STRING_NAME = "string.navlevelname";
        String INT_LEVEL = "ing.navlevellevel";
    }

	public interface PLAYER_ACTION_NEW_PLAYBACK_RATE_ATTRIBUTES {
        /**
         * Same string as PLAYBACK_RATE_CHANGED_ATTRIBUTES.FLOAT_RATE, kept as its own constant.
         */
        String FLOAT_RATE = "float.playbackrate";
    }

	public interface PLAYER_ACTION_NEW_SLEEP_TIMER_ATTRIBUTES {
        /**
         * Same string as SLEEP_TIMER_CHANGED_ATTRIBUTES.INT_TIMER, kept as its own constant.
         */
        String INT_TIMER = "int.timer";
    }

    public interface PLAYER_ACTION_REMOVE_BOOKMARK_ATTRIBUTES {
        String STRING_BOOKMARK_SERIALIZED = "string.bookmarkserialized";
    }

	public interface CUSTOM_PLAYBACK_STATE {
        int PARSING = 89;
    }

    /** Messages that are sent via Broadcast from the Library to e.g. the self-using-app, or inside the library from the Player UI <-> Player Service */
    public interface BROADCAST_MESSAGE {
        /**
         * Each value is used as an Intent action string. ShakeDetector, for one, sends
         * SHAKE_DETECTED this way through LocalBroadcastManager.
         */
        String PLAYBACK_STATE_CHANGED = "playbackstatechanged";
        String PLAYBACK_RATE_CHANGED = "playbackratechanged";
        String NAVIGATION_LEVEL_CHANGED = "navigationlevelchanged";
        String PLAYBACK_POSITION_CHANGED = "playbackpositionchanged";
        String RELOAD_PLAYER_UI = "reloadPlayerUI";
        String SLEEP_TIMER_CHANGED = "sleeptimerchanged";
        String SHOW_PLAYER_MESSAGE = "showPlayerMessage";
        String SHAKE_DETECTED = "shakeDetected"; // sent when a shake of the device is detected
        String COMPARE_READING_POSITIONS = "CompareReadingPositions";
        String SYNCHRONIZE_BOOKMARKS = "synchronizeBookmarks";
    }

	public interface PLAYBACK_STATE_CHANGED_ATTRIBUTES {
        String INT_NEW_STATE = "int.newstate";
        String STRING_BOOK_TITLE = "string.booktitle";
        String STRING_BOOK_AUTHOR = "string.bookauthor";
        String STRING_CHAPTER_NAME = "string.chaptername";
        String STRING_PAGE_NUMBER = "string.pagenumber";
    }

	public interface PLAYBACK_RATE_CHANGED_ATTRIBUTES {
        String FLOAT_RATE = "float.playbackrate";
    }

	public interface SLEEP_TIMER_CHANGED_ATTRIBUTES {
        String INT_TIMER = "int.timer";
    }

	public interface SLEEP_TIMER {
        /**
         * Equal to the first entry of SleepTimerValueArray, so picking the first offered choice
         * yields this value.
         */
        int DISABLED = 0;
    }

	public interface PLAYBACK_POSITION_CHANGED_ATTRIBUTES {
        String LONG_ELAPSED = "long.elapsed";
        String LONG_DURATION = "long.duration";
        String LONG_TOTAL_ELAPSED = "long.totalelapsed";
        String LONG_TOTAL_DURATION = "long.totalduration";
        String BOOLEAN_AT_BOOKMARK = "boolean.adbookmark";
    }

	public interface NAVIGATION_LEVEL_CHANGED_ATTRIBUTES {
        String STRING_NAME = "string.navlevelname";
    }

	public interface SHOW_PLAYER_MESSAGE_ATTRIBUTES {
        String STRING_RETURN_MESSAGE = "string.returnMessage";
    }

    public interface COMPARE_READING_POSITIONS_ATTRIBUTES {
        String STRING_LOCAL_URL = "string.localurl";
        String STRING_LOCAL_READING_POSITION_SERIALIZED = "string.localreadingpositionseriallized";
        String BOOLEAN_START_PLAYBACK_IF_IT_WAS_PAUSED = "boolean.startplaybackifitwaspaused";
    }

    public interface SYNCHRONIZE_BOOKMARKS_ATTRIBUTES {
        /**
         * Same string as COMPARE_READING_POSITIONS_ATTRIBUTES.STRING_LOCAL_URL.
         */
        String STRING_LOCAL_URL = "string.localurl";
        String BOOLEAN_UPDATE_READING_POSITION = "boolean.updatereadingposition";
    }
}
