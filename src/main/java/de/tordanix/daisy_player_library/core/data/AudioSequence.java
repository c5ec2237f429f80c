/*
 * Holds one clip of an audio file, the span from clipBegin to clipEnd in milliseconds, owned by a
 * ParElement. Its place in the book and its DODP time offset are found the same way: take the
 * parent's value, then add the durations of the sibling sequences listed before it. Stepping to
 * the previous or next sequence first looks inside the parent's list, then asks the parent for its
 * neighbouring ParElement. Identity rests on the id alone, and the indexOf and equals lookups
 * against the parent's list depend on that.
 */
package de.tordanix.daisy_player_library.core.data;

import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;

public class AudioSequence {
    
    private ParElement parentParElement;
    private String id;
    private String fileName;
    private long clipBegin;
    private long clipEnd;
    
    public AudioSequence(ParElement parentParElement, String id, String fileName, long clipBegin, long clipEnd) {
        this.parentParElement = parentParElement;
        this.id = id;
        this.fileName = fileName;
        this.clipBegin = clipBegin;
        this.clipEnd = clipEnd;
    }
    
    /**
     * Returns null when the sequence has no parent ParElement; otherwise the parent answers.
     */
    public NavigationElement getParentNavigationElement() {
        if (parentParElement != null) {
            return parentParElement.getParentNavigationElement();
        } else {
            return null;
        }
    }
    
    public Page getParentPage() {
        if (parentParElement != null) {
            return parentParElement.getParentPage();
        } else {
            return null;
        }
    }
    
    public ParElement getParentParElement() {
        return parentParElement;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public long getClipBegin() {
        return clipBegin;
    }

    public long getClipEnd() {
        return clipEnd;
    }
    
    /**
     * Milliseconds of audio covered; for example, clip 2000 to 5500 gives 3500.
     */
    public long getDuration() {
        return clipEnd - clipBegin;
    }
    
    /**
     * Sums sibling durations up to this sequence. For example, with parent at 10000 and siblings
     * of 3000 and 2000 before it, the result is 15000. Without a parent the result is 0.
     */
    public long getPositionInBook() {
        long positionInBook = 0;
        if (parentParElement != null) {
            positionInBook = parentParElement.getPositionInBook();
            for (AudioSequence someAudioSequence : parentParElement.getAudioSequenceList()) {
                if (this.equals(someAudioSequence)) {
                    return positionInBook;
                } else {
                    positionInBook += someAudioSequence.getDuration();
                }
            }
        }
        return positionInBook;
    }
    
    /**
     * Phrase-level requests (level at or above PHRASE) try the sibling before this one first;
     * coarser levels go straight to the parent's previous ParElement.
     */
    public AudioSequence getPreviousAudioSequence(NavigationLevel requestedNavigationLevel) {
        AudioSequence previousAudioSequence = null;
        if (parentParElement != null) {
            if (DPLCoreConstants.NAVIGATION_LEVEL.PHRASE <= requestedNavigationLevel.getLevel()) {
                final int indexOfThis = parentParElement.getAudioSequenceList().indexOf(this);
                try {
                    // At index 0, get(-1) throws and the catch turns it into null, which sends the
                    // search to the previous ParElement.
                    if (indexOfThis > -1) previousAudioSequence = parentParElement.getAudioSequenceList().get(indexOfThis - 1);
                } catch (IndexOutOfBoundsException e) {
                    previousAudioSequence = null;
                }
            }
            if (previousAudioSequence == null) {
                // At phrase level the last sequence of that element is taken, so stepping back
                // plays the audio just before this one. Coarser levels take its first sequence,
                // the start of that element. An empty list is caught and yields null.
                final ParElement previousParElement = parentParElement.getPreviousParElement(requestedNavigationLevel);
                if (previousParElement != null) {
                    try {
                        if (DPLCoreConstants.NAVIGATION_LEVEL.PHRASE <= requestedNavigationLevel.getLevel()) {
                            previousAudioSequence = previousParElement.getAudioSequenceList().get(previousParElement.getAudioSequenceList().size() - 1);
                        } else {
                            previousAudioSequence = previousParElement.getAudioSequenceList().get(0);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        previousAudioSequence = null;
                    }
                }
            }
        }
        return previousAudioSequence;
    }
    
    public AudioSequence getNextAudioSequence(NavigationLevel requestedNavigationLevel) {
        AudioSequence nextAudioSequence = null;
        if (parentParElement != null) {
            if (DPLCoreConstants.NAVIGATION_LEVEL.PHRASE <= requestedNavigationLevel.getLevel()) {
                final int indexOfThis = parentParElement.getAudioSequenceList().indexOf(this);
                if (indexOfThis > -1) {
                    try {
                        // Past the last sibling, the thrown exception becomes null and the search
                        // moves to the next ParElement's first sequence.
                        nextAudioSequence = parentParElement.getAudioSequenceList().get(indexOfThis + 1);
                    } catch (IndexOutOfBoundsException e) {
                        nextAudioSequence = null;
                    }
                }
            }
            if (nextAudioSequence == null) {
                final ParElement nextParElement = parentParElement.getNextParElement(requestedNavigationLevel);
                if (nextParElement != null) {
                    try {
                        nextAudioSequence = nextParElement.getAudioSequenceList().get(0);
                    } catch (IndexOutOfBoundsException e) {
                        nextAudioSequence = null;
                    }
                }
            }
        }
        return nextAudioSequence;
    }
    
    /**
     * Takes the offset inside the parent ParElement and removes this sequence's share of it. For
     * example, parent offset 10000, own offset 13000 and timeOffset 5000 give 2000, which falls
     * within a duration of 4000. Clip ends are exclusive, except for the very last sequence of the
     * book, which also accepts its end point.
     */
    public AudioSequence getAudioSequenceForDODPBookmark(long timeOffset) {
        
        long positionInAudioSequence = timeOffset - (getDODPTimeOffset() - parentParElement.getDODPTimeOffset());
        
        if (getNextAudioSequence(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY)) != null) {
            if (positionInAudioSequence < getDuration()) return this;
        } else {
            if (positionInAudioSequence <= getDuration()) return this;
        }
        return null;
    }
    
    /**
     * Same summation as getPositionInBook, but it starts from the parent's DODP time offset
     * instead of its book position.
     */
    public long getDODPTimeOffset() {
        long timeOffset = 0L;
        if (parentParElement != null) {
            timeOffset = parentParElement.getDODPTimeOffset();
            for (AudioSequence someAudioSequence : parentParElement.getAudioSequenceList()) {
                if (this.equals(someAudioSequence)) {
                    return timeOffset;
                } else {
                    timeOffset += someAudioSequence.getDuration();
                }
            }
        }
        return timeOffset;
    }

    public AudioSequence getFirstAudioSequence() {
        return this;
    }
    
    @Override
    public String toString() {
        return id;
    }
    
    /**
     * Hash and equality use only the id, so two objects with the same id count as the same
     * sequence.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AudioSequence)) {
            return false;
        }
        final AudioSequence other = (AudioSequence) obj;
        return getId().equals(other.getId());
    }

}
