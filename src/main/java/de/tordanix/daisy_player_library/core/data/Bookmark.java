/*
 * Marks a point in a book as an AudioSequence plus a millisecond position in that sequence's audio
 * file, measured on the same scale as clipBegin and clipEnd. Book and DODP offsets come from the
 * sequence's own offsets plus the distance past clipBegin. Seeking and file skipping walk
 * neighbouring sequences at level ANY and return new Bookmark objects, or null when the walk runs
 * off the start or end of the book. Timestamps are UTC text, written and read in one fixed
 * pattern, and are serialised together with the note and sync flags into DODP JSON.
 */
package de.tordanix.daisy_player_library.core.data;

import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements Comparable<Bookmark> {
    
    private AudioSequence audioSequence;
    private long positionInAudioSequence;
    private String timestamp;
    private int charOffset;
    private String note;
    private boolean toBeCreated;
    private boolean toBeRemoved;
    
    /**
     * Places the mark at the start of the sequence's clip, stamped with the current time.
     */
    public Bookmark(AudioSequence audioSequence) {
        this.audioSequence = audioSequence;
        this.positionInAudioSequence = audioSequence.getClipBegin();
        this.timestamp = createTimestampFor(new Date());
        this.charOffset = 0;
        this.note = "";
        this.toBeCreated = false;
        this.toBeRemoved = false;
    }
    
    public Bookmark(AudioSequence audioSequence, long positionInAudioSequence) {
        this.audioSequence = audioSequence;
        this.positionInAudioSequence = positionInAudioSequence;
        this.timestamp = createTimestampFor(new Date());
        this.charOffset = 0;
        this.note = "";
        this.toBeCreated = false;
        this.toBeRemoved = false;
    }
    
    public Bookmark(AudioSequence audioSequence, long positionInAudioSequence, String timestamp, int charOffset, String note, boolean toBeCreated, boolean toBeRemoved) {
        this.audioSequence = audioSequence;
        this.positionInAudioSequence = positionInAudioSequence;
        this.timestamp = timestamp;
        this.charOffset = charOffset;
        this.note = note;
        this.toBeCreated = toBeCreated;
        this.toBeRemoved = toBeRemoved;
    }
        
    public AudioSequence getAudioSequence() {
        return audioSequence;
    }
    
    public long getPositionInAudioSequence() {
        return positionInAudioSequence;
    }

    /**
     * Relies on the sequence having a parent navigation element; the result is the difference of
     * the two book positions.
     */
    public long getPositionInNavigationElement() {
        final NavigationElement parentNavigationElement = audioSequence.getParentNavigationElement();
        return getPositionInBook() - parentNavigationElement.getPositionInBook();
    }
    
    public long getPositionInBook() {
        // positionInAudioSequence is a file position, so clipBegin is subtracted first. For
        // example, clip starting at 2000 at book position 60000 and position 3500 give 61500.
        return audioSequence.getPositionInBook() + (positionInAudioSequence - audioSequence.getClipBegin());
    }
    
    public long getDODPTimeOffset() {
        return audioSequence.getDODPTimeOffset() + (positionInAudioSequence - audioSequence.getClipBegin());
    }
    
    public String getTimestamp() {
        return timestamp;
    }
    
    public Date getTimestampAsDate() {
        // A timestamp that cannot be parsed falls back to the epoch (Date 0) instead of throwing.
        try {
            return createDateFrom(timestamp);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public int getCharOffset() {
        return charOffset;
    }
    
    public String getNote() {
        return note;
    }

    public boolean toBeCreated() {
        return toBeCreated;
    }

    public void setToBeCreated(boolean toBeCreated) {
        this.toBeCreated = toBeCreated;
    }

    public boolean toBeRemoved() {
        return toBeRemoved;
    }

    public void setToBeRemoved(boolean toBeRemoved) {
        this.toBeRemoved = toBeRemoved;
    }
    
    /**
     * Inverse of Book.loadBookmark(JSONObject): the offset is written in seconds, and the note
     * goes under the key notiz.
     */
    public JSONObject dodpBookmarkToJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ncxref", audioSequence.getParentNavigationElement().getId());
        jsonObject.put("uri", audioSequence.getParentNavigationElement().getSmilFileName());
        jsonObject.put("timeOffset", this.getDODPTimeOffset() / 1000.0);
        jsonObject.put("charOffset", this.charOffset);
        jsonObject.put("timestamp", this.timestamp);
        jsonObject.put("notiz", this.note);
        jsonObject.put("toBeCreated", this.toBeCreated);
        jsonObject.put("toBeRemoved", this.toBeRemoved);
        return jsonObject;
    }
    
    public Bookmark rewindMilliSeconds(long milliSeconds) {
        Bookmark bookmark = null;
        // The comparison is strict, so landing exactly on clipBegin continues to the previous
        // sequence. For example, position 3000, clipBegin 1000 and a rewind of 2000 leave 0
        // remaining and give the previous sequence's clipEnd.
        if (positionInAudioSequence - milliSeconds > audioSequence.getClipBegin()) {
            bookmark = new Bookmark(audioSequence, positionInAudioSequence - milliSeconds);
        } else {
            long remainingMilliSeconds = milliSeconds - (positionInAudioSequence - audioSequence.getClipBegin());
            final NavigationLevel anyLevel = new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY);
            AudioSequence previousAudioSequence = audioSequence.getPreviousAudioSequence(anyLevel);
            // Each sequence too short to absorb the remainder has its duration subtracted; if the
            // walk passes the start of the book, null is returned.
            while (previousAudioSequence != null) {
                if (previousAudioSequence.getClipEnd() - remainingMilliSeconds > previousAudioSequence.getClipBegin()) {
                    bookmark = new Bookmark(previousAudioSequence, previousAudioSequence.getClipEnd() - remainingMilliSeconds);
                    break;
                } else {
                    remainingMilliSeconds -= previousAudioSequence.getDuration();
                    previousAudioSequence = previousAudioSequence.getPreviousAudioSequence(anyLevel);
                }
            }
        }
        return bookmark;
    }
    
    public Bookmark fastForwardMilliSeconds(long milliSeconds) {
        Bookmark bookmark = null;
        // Clip ends are exclusive, so reaching clipEnd exactly moves into the next sequence at its
        // clipBegin plus what remains.
        if (positionInAudioSequence + milliSeconds < audioSequence.getClipEnd()) {
            bookmark = new Bookmark(audioSequence, positionInAudioSequence + milliSeconds);
        } else {
            long remainingMilliSeconds = milliSeconds - (audioSequence.getClipEnd() - positionInAudioSequence);
            final NavigationLevel anyLevel = new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY);
            AudioSequence nextAudioSequence = audioSequence.getNextAudioSequence(anyLevel);
            while (nextAudioSequence != null) {
                if (nextAudioSequence.getClipBegin() + remainingMilliSeconds < nextAudioSequence.getClipEnd()) {
                    bookmark = new Bookmark(nextAudioSequence, nextAudioSequence.getClipBegin() + remainingMilliSeconds);
                    break;
                } else {
                    remainingMilliSeconds -= nextAudioSequence.getDuration();
                    nextAudioSequence = nextAudioSequence.getNextAudioSequence(anyLevel);
                }
            }
        }
        return bookmark;
    }
    
    /**
     * Skips every preceding sequence that uses the same file as this bookmark and returns the
     * start of the first sequence found in another file. That is the start of its clip, not
     * necessarily of that file.
     */
    public Bookmark startOfPreviousAudioFile() {
        Bookmark bookmark = null;
        final NavigationLevel anyLevel = new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY);
        AudioSequence previousAudioSequence = audioSequence.getPreviousAudioSequence(anyLevel);
        while (previousAudioSequence != null) {
            if (!audioSequence.getFileName().equals(previousAudioSequence.getFileName())) {
                bookmark = new Bookmark(previousAudioSequence);
                break;
            } else {
                previousAudioSequence = previousAudioSequence.getPreviousAudioSequence(anyLevel);
            }
        }
        return bookmark;
    }
    
    /**
     * Forward counterpart: the first following sequence in a different file, taken at its
     * clipBegin, or null at the end of the book.
     */
    public Bookmark startOfNextAudioFile() {
        Bookmark bookmark = null;
        final NavigationLevel anyLevel = new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY);
        AudioSequence nextAudioSequence = audioSequence.getNextAudioSequence(anyLevel);
        while (nextAudioSequence != null) {
            if (!audioSequence.getFileName().equals(nextAudioSequence.getFileName())) {
                bookmark = new Bookmark(nextAudioSequence);
                break;
            } else {
                nextAudioSequence = nextAudioSequence.getNextAudioSequence(anyLevel);
            }
        }
        return bookmark;
    }
    
    @Override
    public int hashCode() {
        // Uses the book position narrowed to int.
        return (int) getPositionInBook();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof Bookmark)) {
            return false;
        } else {
            // Bookmarks less than 5000 ms apart in the book count as equal, whatever their
            // timestamps or notes.
            return Math.abs(getPositionInBook() - ((Bookmark)obj).getPositionInBook()) < 5000;
        }
    }

    @Override
    public int compareTo(Bookmark otherBookmark) {
        // Orders purely by exact book position.
        if (getPositionInBook() == otherBookmark.getPositionInBook()) {
            return 0;
        } else if (getPositionInBook() < otherBookmark.getPositionInBook()) {
            return -1;
        } else {
            return 1;
        }
    }
    
    public static String createTimestampFor(Date date) {
        return getTimestampParser().format(date);
    }
    
    public static Date createDateFrom(String timestamp) throws ParseException {
        return getTimestampParser().parse(timestamp);
    }
    
    /**
     * A fresh SimpleDateFormat per call keeps parsing state out of any shared instance. UTC makes
     * the text independent of the device time zone.
     */
    private static SimpleDateFormat getTimestampParser() {
        final SimpleDateFormat timestampParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timestampParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timestampParser;
    }
    
}
