package de.tordanix.dzb_app.shortcut;

/**
 * The static app shortcuts. MainActivity runs the enabled ones when it starts.
 */
public enum StaticShortcutAction {
    OPEN_PLAYER_AND_RESUME_PLAYBACK, //open the player with the last played work and resume playback
    CATALOG_VOICE_SEARCH, //start a voice search in the catalog
    OPEN_MEDIA_LIBRARY //open the media library tab
}
