package de.tordanix.daisy_player_library.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int divider = 2131034210;
        public static int heading = 2131034215;
        public static int image = 2131034218;
        public static int tab_icon_color_selector = 2131034897;
        public static int text = 2131034899;
    }

    public static final class dimen {
        private dimen() {}

        public static int activityMargin = 2131099729;
        public static int dialogMargin = 2131099794;
        public static int globalTextSize = 2131099801;
        public static int listDividerHeight = 2131099812;
        public static int minHeight = 2131100238;
        public static int minWidth = 2131100239;
        public static int paddingLeftLevel1 = 2131100453;
        public static int paddingLeftLevel2 = 2131100454;
        public static int paddingLeftLevel3 = 2131100455;
        public static int paddingLeftLevel4 = 2131100456;
        public static int paddingLeftLevel5 = 2131100457;
        public static int paddingLeftLevel6 = 2131100458;
        public static int playerCoverWidth = 2131100459;
        public static int smallTextSize = 2131100460;
        public static int toolbarDividerHeight = 2131100461;
    }

    public static final class drawable {
        private drawable() {}

        public static int arrow_parent_activity = 2131165304;
        public static int backward_30_seconds = 2131165313;
        public static int bookmarks_active = 2131165315;
        public static int bookmarks_inactive = 2131165316;
        public static int button_with_border = 2131165325;
        public static int cover_template = 2131165327;
        public static int delete = 2131165328;
        public static int forward_30_seconds = 2131165337;
        public static int next_track = 2131165434;
        public static int notification_icon_bbh = 2131165443;
        public static int notification_icon_bhb = 2131165444;
        public static int notification_icon_blista = 2131165445;
        public static int notification_icon_bonn = 2131165446;
        public static int notification_icon_dbsv = 2131165447;
        public static int notification_icon_dzb = 2131165448;
        public static int notification_icon_nbh = 2131165449;
        public static int notification_icon_nh = 2131165450;
        public static int notification_icon_tonpost = 2131165451;
        public static int notification_icon_wbh = 2131165452;
        public static int notification_icon_wien = 2131165453;
        public static int notification_next = 2131165454;
        public static int notification_pause = 2131165456;
        public static int notification_play = 2131165457;
        public static int notification_prev = 2131165458;
        public static int notification_quit = 2131165459;
        public static int pause = 2131165464;
        public static int play = 2131165465;
        public static int prev_track = 2131165466;
        public static int show_bookmark_details = 2131165468;
        public static int sleep_timer_active = 2131165469;
        public static int sleep_timer_inactive = 2131165470;
        public static int tab_bookmarks = 2131165471;
        public static int tab_bookmarks_active = 2131165472;
        public static int tab_pages = 2131165477;
        public static int tab_pages_active = 2131165478;
        public static int tab_player = 2131165479;
        public static int tab_player_active = 2131165480;
        public static int tab_toc = 2131165481;
        public static int tab_toc_active = 2131165482;
        public static int toc_collapsed = 2131165484;
        public static int toc_expanded = 2131165485;
    }

    public static final class id {

        private id() {}

        public static int buttonBackward30Seconds = 2131230810;
        public static int buttonBackwards = 2131230811;
        public static int buttonBookmark = 2131230813;
        public static int buttonBookmarkAction = 2131230814;
        public static int buttonClearSearch = 2131230816;
        public static int buttonCollapseExpand = 2131230817;
        public static int buttonForward30Seconds = 2131230820;
        public static int buttonForwards = 2131230821;
        public static int buttonPlayPause = 2131230842;
        public static int buttonPlaybackRate = 2131230843;
        public static int buttonRemoveBookmark = 2131230846;
        public static int buttonSelectNavigationLevel = 2131230849;
        public static int buttonSleepTimer = 2131230854;
        public static int editSearch = 2131230937;
        public static int imageWerkCover = 2131231002;
        public static int label = 2131231011;
        public static int labelBookmark = 2131231014;
        public static int labelBookmarkGlobalPlaybackTime = 2131231015;
        public static int labelBookmarkLocalPlaybackTime = 2131231016;
        public static int labelBookmarkNote = 2131231017;
        public static int labelBookmarkTitle = 2131231018;
        public static int labelEmptyListView = 2131231021;
        public static int labelGlobalPlaybackTime = 2131231023;
        public static int labelHeading = 2131231024;
        public static int labelLocalCurrentPlaybackTime = 2131231037;
        public static int labelLocalMaxPlaybackTime = 2131231038;
        public static int labelNavigationElement = 2131231042;
        public static int labelNavigationElementTitle = 2131231043;
        public static int labelSimpleMessage = 2131231057;
        public static int labelTitleAndAuthor = 2131231061;
        public static int layoutBookmark = 2131231070;
        public static int layoutCoverAndTitle = 2131231075;
        public static int layoutDaisyPlayerControls = 2131231076;
        public static int layoutNavigationElement = 2131231080;
        public static int layoutRoot = 2131231083;
        public static int layoutSearch = 2131231085;
        public static int layoutToolbar = 2131231089;
        public static int listView = 2131231098;
        public static int menuItemStopPlayback = 2131231132;
        public static int pager = 2131231200;
        public static int seekBarLocalPlaybackTime = 2131231253;
        public static int tabLayout = 2131231292;
        public static int toolbar = 2131231329;
    }

    public static final class integer {
        private integer() {}

        public static int maxLinesPlayerFragmentAuthorAndTitle = 2131296301;
    }

    public static final class layout {
        private layout() {}

        public static int activity_daisy_player = 2131427357;
        public static int dialog_bookmark_details = 2131427376;
        public static int dialog_simple_message = 2131427384;
        public static int fragment_player = 2131427390;
        public static int layout_bookmark_with_button = 2131427397;
        public static int layout_dpl_toolbar = 2131427398;
        public static int layout_navigation_element_with_button = 2131427405;
        public static int layout_search_field_and_list_view = 2131427408;
        public static int layout_single_list_view = 2131427409;
        public static int layout_single_text_view = 2131427410;
        public static int layout_single_text_view_heading = 2131427412;
    }

    public static final class menu {
        private menu() {}

        public static int menu_activity_daisy_player = 2131558400;
    }

    public static final class plurals {
        private plurals() {}

        public static int book = 2131623936;
        public static int searchResult = 2131623941;
    }

    public static final class string {
        private string() {}

        public static int bookmarkDetailsDialogTitle = 2131755080;
        public static int bookmarksFragmentName = 2131755081;
        public static int buttonBackward30Seconds = 2131755099;
        public static int buttonBackwards = 2131755100;
        public static int buttonClearSearch = 2131755104;
        public static int buttonCollapse = 2131755105;
        public static int buttonCreateBookmark = 2131755106;
        public static int buttonDetailsForBookmark = 2131755108;
        public static int buttonExpand = 2131755109;
        public static int buttonForward30Seconds = 2131755111;
        public static int buttonForwards = 2131755112;
        public static int buttonPause = 2131755125;
        public static int buttonPlay = 2131755126;
        public static int buttonPlaybackRate = 2131755128;
        public static int buttonRemoveBookmark = 2131755131;
        public static int buttonSelectNavigationLevel = 2131755139;
        public static int buttonSleepTimerCDDisabled = 2131755148;
        public static int buttonSleepTimerCDEnabled = 2131755149;
        public static int dialogCancel = 2131755182;
        public static int dialogClose = 2131755183;
        public static int dialogOK = 2131755188;
        public static int dialogShakeIntensity = 2131755193;
        public static int imageWerkCover = 2131755266;
        public static int labelBookmark = 2131755270;
        public static int labelBookmarkGlobalPlaybackTime = 2131755271;
        public static int labelBookmarkLocalPlaybackTime = 2131755272;
        public static int labelBookmarkNote = 2131755273;
        public static int labelBookmarkSelected = 2131755274;
        public static int labelDTPlayerEmpty = 2131755283;
        public static int labelDTPlayerInitialize = 2131755284;
        public static int labelEmptyBookmarkList = 2131755288;
        public static int labelEmptyPageList = 2131755289;
        public static int labelEmptyTOCList = 2131755290;
        public static int labelNavigationElement = 2131755343;
        public static int labelNavigationElementSelected = 2131755344;
        public static int labelNavigationElementTitle = 2131755345;
        public static int labelNoBookmarkNavigationDuringSearch = 2131755348;
        public static int labelNoPageNavigationDuringSearch = 2131755349;
        public static int labelNoSearchResults = 2131755350;
        public static int labelPlaybackTime = 2131755363;
        public static int labelSearchInAllLoadedIssues = 2131755373;
        public static int labelSearchInTOC = 2131755374;
        public static int labelSelectedPage = 2131755375;
        public static int labelUnselectedPage = 2131755389;
        public static int labelWerkSpielzeitSekunden = 2131755394;
        public static int menuItemStopPlayback = 2131755462;
        public static int messageAppVariantAlreadySet = 2131755464;
        public static int messageAppVariantMissing = 2131755465;
        public static int messageBookPlaybackError = 2131755467;
        public static int messageFeatureNotAvailableForThisAndroidVersion = 2131755485;
        public static int messageNoInternetConnection = 2131755500;
        public static int messageNoStreamURL = 2131755506;
        public static int messagePleaseWait = 2131755516;
        public static int messageSearchTermMissing = 2131755523;
        public static int messageStartSearch = 2131755524;
        public static int messageUnknownPlaybackError = 2131755527;
        public static int notificationDestroyAction = 2131755594;
        public static int pagesFragmentName = 2131755598;
        public static int playerFragmentName = 2131755604;
        public static int playerFragmentNameShort = 2131755605;
        public static int playerNotificationChannelDescription = 2131755606;
        public static int playerNotificationChannelName = 2131755607;
        public static int searchInAllLoadedIssuesDialogTitle = 2131755618;
        public static int searchResultsFragmentName = 2131755619;
        public static int selectNavigationLevelDialogTitle = 2131755635;
        public static int selectPlaybackRateDialogTitle = 2131755638;
        public static int selectShakeIntensityDialogTitle = 2131755639;
        public static int selectSleepTimerValueDialogDisabled = 2131755640;
        public static int selectSleepTimerValueDialogMinutes = 2131755641;
        public static int selectSleepTimerValueDialogTitle = 2131755642;
        public static int shakeIntensityDisabled = 2131755645;
        public static int shakeIntensityMedium = 2131755646;
        public static int shakeIntensityStrong = 2131755647;
        public static int shakeIntensityVeryStrong = 2131755648;
        public static int shakeIntensityVeryWeak = 2131755649;
        public static int shakeIntensityWeak = 2131755650;
        public static int tableOfContentsFragmentName = 2131755678;
        public static int tableOfContentsFragmentNameShort = 2131755679;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int HeadingTextView = 2131820836;
        public static int NoAllCapsButton = 2131820858;
        public static int SmallTabText = 2131820952;
    }

    public static final class xml {
        private xml() {}

        public static int locales_config = 2131951617;
    }
}
