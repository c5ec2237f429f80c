/*
 * Models a book as a root NavigationElement, a sorted set of the NavigationLevels that occur in
 * it, and a list of pages. Adding navigation elements or pages also records the levels they make
 * available. Bookmarks are rebuilt either from an audio file name and position, by walking every
 * sequence in playback order, or from a DODP JSON object, by asking the root element for the
 * sequence at an ncxref and time offset.
 */
package de.tordanix.daisy_player_library.core.data;

import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class Book {
    
    private String localURL;
    private String remoteURL;
    
    private String author;
    private String title;
    
    private NavigationElement rootNavigationElement;
    private ArrayList<NavigationLevel> navigationLevelList;
    private ArrayList<Page> pageList;
        
    public Book(String localURL, String remoteURL, String author, String title) {
        
        this.localURL = localURL;
        this.remoteURL = remoteURL;
        
        this.author = author;
        this.title = title;
        
        // The default root carries the title and the ROOT level; the book starts with no levels
        // and no pages.
        rootNavigationElement = new NavigationElement("root", "", title, new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ROOT), true);
        navigationLevelList = new ArrayList<>();
        pageList = new ArrayList<>();
        
    }
    
    public Book(String localURL, String remoteURL, String author, String title, NavigationElement rootNavigationElement, ArrayList<NavigationLevel> navigationLevelList, ArrayList<Page> pageList) {
        
        this.localURL = localURL;
        this.remoteURL = remoteURL;
        
        this.author = author;
        this.title = title;
        
        this.rootNavigationElement = rootNavigationElement;
        this.navigationLevelList = navigationLevelList;
        this.pageList = pageList;
        
    }
    
    /**
     * A book counts as empty when its root cannot supply a first audio sequence.
     */
    public boolean isEmpty() {
        if (rootNavigationElement.getFirstAudioSequence() == null) {
            return true;
        } else {
            return false;
        }
    }
    
    public String getLocalURL() {
        return this.localURL;
    }
    
    public String getRemoteURL() {
        return this.remoteURL;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }
    
    public long getDuration() {
        if (isEmpty()) {
            return 0L;
        } else {
            return rootNavigationElement.getDuration();
        }
    }
    
    public NavigationElement getRootNavigationElement() {
        return rootNavigationElement;
    }
    
    /**
     * Besides the element's own level, SUB_SECTION is recorded if any of its ParElements has
     * audio, and PHRASE if any has more than one sequence. Each loop stops at its first match.
     */
    public void addNavigationElement(NavigationElement someNavigationElement) {
        rootNavigationElement.addChildNavigationElement(someNavigationElement);
        addNavigationLevel(someNavigationElement.getNavigationLevel());
        final NavigationLevel subSectionLevel = new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.SUB_SECTION);
        for (ParElement someParElement : someNavigationElement.getParElementList()) {
            if (!someParElement.getAudioSequenceList().isEmpty()) {
                addNavigationLevel(subSectionLevel);
                break;
            }
        }
        final NavigationLevel phraseLevel = new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.PHRASE);
        for (ParElement someParElement : someNavigationElement.getParElementList()) {
            if (someParElement.getAudioSequenceList().size() > 1) {
                addNavigationLevel(phraseLevel);
                break;
            }
        }
    }
    
    public ArrayList<NavigationLevel> getNavigationLevelList() {
        return navigationLevelList;
    }
    
    /**
     * Duplicates are skipped using NavigationLevel's equals. The list is re-sorted after each
     * insert, so it always stays in level order.
     */
    public void addNavigationLevel(NavigationLevel navigationLevel) {
        if (!navigationLevelList.contains(navigationLevel)) {
            navigationLevelList.add(navigationLevel);
            Collections.sort(navigationLevelList);
        }
    }
    
    public ArrayList<Page> getPageList() {
        return pageList;
    }
    
    public void addPage(Page page) {
        pageList.add(page);
        addNavigationLevel(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.PAGE));
    }
    
    @Override
    public String toString() {
        // A null or empty author gives the title alone; otherwise author and title sit on separate
        // lines.
        if (author == null || author.equals("")) {
            return title;
        } else {
            return String.format("%1$s\n%2$s", author, title);
        }
    }
    
    /**
     * Walks all sequences in playback order at level ANY. A position inside a clip of the named
     * file (end exclusive) returns at once. For example, with a.mp3 clips [0,5000) and
     * [5000,9000), position 4999 hits the first clip. Position 12000 falls back to the clip with
     * the latest end and is bookmarked at 9000. A position in a gap between clips, or an unknown
     * file, gives null.
     */
    public Bookmark loadBookmark(String fileName, long positionInFile) {
        
        AudioSequence lastAudioSequenceInFile = null;
        AudioSequence someAudioSequence = rootNavigationElement.getFirstAudioSequence();
        
        while (someAudioSequence != null) {
            
            if (someAudioSequence.getFileName().equals(fileName)) {
                
                if (positionInFile >= someAudioSequence.getClipBegin() && positionInFile < someAudioSequence.getClipEnd()) {
                    return new Bookmark(someAudioSequence, positionInFile);
                }
                if (lastAudioSequenceInFile == null || lastAudioSequenceInFile.getClipEnd() < someAudioSequence.getClipEnd()) {
                    lastAudioSequenceInFile = someAudioSequence;
                }
                
            }
            
            someAudioSequence = someAudioSequence.getNextAudioSequence(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY));
            
        }
        
        // position lies at or beyond the end of the last sequence of the file: bookmark its end
        if (lastAudioSequenceInFile != null && lastAudioSequenceInFile.getClipEnd() <= positionInFile) {
            return new Bookmark(lastAudioSequenceInFile, lastAudioSequenceInFile.getClipEnd());
        }
        
        return null;
        
    }
    
    public Bookmark loadBookmark(JSONObject jsonObject) throws JSONException {
        
        Bookmark bookmark = null;
        
        // DODP stores the offset in seconds; for example, 12.3456 rounds to 12346 ms.
        long timeOffsetInMilliSeconds = Math.round(jsonObject.getDouble("timeOffset") * 1000.0);
        AudioSequence audioSequence = rootNavigationElement.getAudioSequenceForDODPBookmark(jsonObject.getString("ncxref"), timeOffsetInMilliSeconds);
        
        if (audioSequence == null) {
            throw new JSONException("No corresponding audio sequence found");
        }
        
        // Converts the book-wide DODP offset back into a position within the audio file. For
        // example, clipBegin 2000, sequence offset 10000 and timeOffset 11500 give 3500.
        long timeOffsetInAudioSequence = audioSequence.getClipBegin() + timeOffsetInMilliSeconds - audioSequence.getDODPTimeOffset();
        
        // timestamp is required, so a missing key throws. A missing charOffset defaults to 0,
        // notiz to an empty string, and the flags to false.
        bookmark = new Bookmark(audioSequence, timeOffsetInAudioSequence
                                                 , jsonObject.getString("timestamp")
                                                 , jsonObject.optInt("charOffset", 0)
                                                 , jsonObject.optString("notiz")
                                                 , jsonObject.optBoolean("toBeCreated")
                                                 , jsonObject.optBoolean("toBeRemoved"));
        
        return bookmark;
        
    }
    
}
