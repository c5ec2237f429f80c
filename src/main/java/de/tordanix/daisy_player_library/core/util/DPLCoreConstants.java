/*
 * Shared constants: a German string bundle, integer navigation levels with an ordered array of
 * them, network timeouts, and the keys of bookmark records.
 */
package de.tordanix.daisy_player_library.core.util;

import java.util.ResourceBundle;

public class DPLCoreConstants
{
    /**
     * Loaded once when the class initializes; the duration formatters in the helper read their
     * text templates from it.
     */
    public static final ResourceBundle StringBundle = Utf8ResourceBundle.getBundle("strings-de");

    /**
     * Holds the levels in ascending value order; index equals value for every entry except the
     * last, which is 100 at index 11.
     */
    public static final int[] NavigationLevelValueArray = {
            NAVIGATION_LEVEL.ROOT,
            NAVIGATION_LEVEL.HEADING_LEVEL_ONE,
            NAVIGATION_LEVEL.HEADING_LEVEL_TWO,
            NAVIGATION_LEVEL.HEADING_LEVEL_THREE,
            NAVIGATION_LEVEL.HEADING_LEVEL_FOUR,
            NAVIGATION_LEVEL.HEADING_LEVEL_FIVE,
            NAVIGATION_LEVEL.HEADING_LEVEL_SIX,
            NAVIGATION_LEVEL.ADDITIONAL,
            NAVIGATION_LEVEL.PAGE,
            NAVIGATION_LEVEL.SUB_SECTION,
            NAVIGATION_LEVEL.PHRASE,
            NAVIGATION_LEVEL.ANY
    };

    public interface NAVIGATION_LEVEL
    {
        int ROOT = 0;
        int HEADING_LEVEL_ONE = 1;
        int HEADING_LEVEL_TWO = 2;
        int HEADING_LEVEL_THREE = 3;
        int HEADING_LEVEL_FOUR = 4;
        int HEADING_LEVEL_FIVE = 5;
        int HEADING_LEVEL_SIX = 6;
        int ADDITIONAL = 7;
        int PAGE = 8;
        int SUB_SECTION = 9;
        int PHRASE = 10;
        int ANY = 100;
    }

    public interface TIMEOUT
    {
        /**
         * Both values are in milliseconds, as the URL connection timeout setters take them, so
         * each is ten seconds.
         */
        int CONNECT = 10000;
        int READ = 10000;
    }

    public interface DODP_BOOKMARK {
        String NCXREF = "ncxref";
        String CHAR_OFFSET = "charOffset";
        String TIMESTAMP = "timestamp";
        String URI = "uri";
        String TIME_OFFSET = "timeOffset";
        String NOTE = "notiz";
        String TO_BE_CREATED = "toBeCreated";
        String TO_BE_REMOVED = "toBeRemoved";
    }
}
