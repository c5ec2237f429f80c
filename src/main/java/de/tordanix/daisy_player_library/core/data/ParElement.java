package de.tordanix.daisy_player_library.core.data;

import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;

import java.util.ArrayList;

/**
 * A &lt;par&gt; element within a SMIL file. It has a parent navigation element,
 * an id, a list of audio sequences and a &lt;text&gt; element specifying what
 * text / phrase is to be read with this &lt;par&gt; element; only one
 * &lt;text&gt; element may occur in a &lt;par&gt; element&rsquo;s scope.
 * 
 */
public class ParElement {
    /**
     * Fixed by the constructor; page and text sequence are attached later.
     */
    private NavigationElement parentNavigationElement;
    private Page parentPage;
    private String id;

    private ArrayList<AudioSequence> audioSequenceList;
    private TextSequence textSequence;

    /**
     * Constructs a new {@link ParElement} with the given parent navigation item
     * and id.
     * 
     * @param parentNavigationElement
     * @param id
     */
    public ParElement(NavigationElement parentNavigationElement, String id) {
        super();

        this.parentNavigationElement = parentNavigationElement;
        this.parentPage = null;
        this.id = id;

        this.audioSequenceList = new ArrayList<AudioSequence>();
        this.textSequence = null;
    }

    /**
     * @return the parentNavigationElement
     */
    public NavigationElement getParentNavigationElement() {
        return parentNavigationElement;
    }

    /**
     * @return the parentPage
     */
    public Page getParentPage() {
        return parentPage;
    }

    /**
     * @param parentPage
     *            the parentPage to set
     */
    public void setParentPage(Page parentPage) {
        this.parentPage = parentPage;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * 
     * @return duration in milliseconds
     */
    public long getDuration() {
        long duration = 0;

        for (AudioSequence audioSequence : this.audioSequenceList) {
            duration += audioSequence.getDuration();
        }

        return duration;
    }

    /**
     * 
     * @return the par element&rsquo;s position in the book in milliseconds
     */
    public long getPositionInBook() {
        // Start in milliseconds: the parent's start plus the durations of the sibling par elements
        // before this one, compared by id.
        long positionInBook = 0;

        if (this.parentNavigationElement != null) {
            positionInBook = this.parentNavigationElement.getPositionInBook();

            for (ParElement parElement : this.parentNavigationElement.getParElementList()) {
                if (this.equals(parElement)) {
                    break;
                } else {
                    positionInBook += parElement.getDuration();
                }
            }
        }

        return positionInBook;
    }

    /**
     * @return the audioSequenceList
     */
    public ArrayList<AudioSequence> getAudioSequenceList() {
        return audioSequenceList;
    }

    /**
     * Checks, if this {@link ParElement} holds some {@link AudioSequence}s.
     * 
     * @return true if this {@link ParElement} holds some {@link AudioSequence}s
     */
    public boolean hasAudioSequence() {
        return !this.audioSequenceList.isEmpty();
    }

    /**
     * Adds an audio sequence to the &lt;par/&gt; element&rsquo;s list of audio
     * sequences.
     * 
     * @param audioSequence
     */
    public void addAudioSequence(AudioSequence audioSequence) {
        this.audioSequenceList.add(audioSequence);
    }

    /**
     * @return the textSequence
     */
    public TextSequence getTextSequence() {
        return textSequence;
    }

    /**
     * Sets a text sequence. If a to-be-set text sequence is already present, it
     * is simply overwritten by the parameter text sequence.
     * 
     * @param textSequence
     *            to-be-set text sequence
     */
    public void setTextSequence(TextSequence textSequence) {
        this.textSequence = textSequence;
    }

    /**
     * Searches within the parent navigation element for the previous par
     * element according to the given navigation level. If no previous par
     * element is found in the parent navigation element, the parent navigation
     * element is asked to give the previous navigation element according to
     * this navigation level. Then you search for the next navigation element:
     * <br />
     * Imagine you search for the &lt;par/&gt; element &quot;b&quot; which lies
     * in navigation element &quot;2&quot; in this one-level deep hierarchy:<br />
     * 1 a<br />
     * 2 b<br />
     * 3 c<br />
     * 4 d<br />
     * 5 e
     * 
     * @param level
     *            navigation level for this search
     * @return previous &lt;par/&gt; element
     */
    public ParElement getPreviousParElement(NavigationLevel level) {
        // Level 8 follows the page links. Other levels search par elements holding audio: levels 9
        // and above step within the parent first, lower levels jump straight to the previous
        // navigation element.
        ParElement previousParElement = null;

        if (DPLCoreConstants.NAVIGATION_LEVEL.PAGE == level.getLevel()) {
            if (this.parentPage != null) {
                Page previousPage = this.parentPage.getPreviousPage();
                if (previousPage != null) {
                    if (previousPage.getParElement() != null) {
                        ParElement parElement = previousPage.getParElement();
                        if (parElement.hasAudioSequence()) {
                            previousParElement = parElement;
                        } else {
                            // An audio-less page start resolves forward to the next par element
                            // with audio at any level (100), not backward.
                            previousParElement = parElement.getNextParElement(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY));
                        }
                    }
                }
            }
        } else {
            if (this.parentNavigationElement != null) {
                if (DPLCoreConstants.NAVIGATION_LEVEL.SUB_SECTION <= level.getLevel()) {
                    int i = this.parentNavigationElement.getParElementList().indexOf(this);

                    if (i > -1) {
                        // Starts at the sibling just before this one and skips siblings without
                        // audio.
                        --i;
                        while (i >= 0) {
                            ParElement parElement = this.parentNavigationElement.getParElementList().get(i);
                            if (parElement.hasAudioSequence()) {
                                previousParElement = parElement;
                                break;
                            }

                            --i;
                        }
                    }
                }

                if (previousParElement == null) {
                    // Passing the parent as its own current element makes the search start from
                    // the parent's position.
                    NavigationElement navigationElement = this.parentNavigationElement.getPreviousNavigationElement(
                            this.parentNavigationElement, level);

                    if (navigationElement != null) {
                        // At levels 9 and above the previous element's last audible par is taken,
                        // so stepping back lands right before this one; below 9 its first audible
                        // par is taken, so stepping back lands at the start of a section.
                        if (DPLCoreConstants.NAVIGATION_LEVEL.SUB_SECTION <= level.getLevel()) {
                            int i = navigationElement.getParElementList().size() - 1;
                            while (i >= 0) {
                                ParElement parElement = navigationElement.getParElementList().get(i);
                                if (parElement.hasAudioSequence()) {
                                    previousParElement = parElement;
                                    break;
                                }

                                --i;
                            }
                        } else {
                            int i = 0;
                            while (i < navigationElement.getParElementList().size()) {
                                ParElement parElement = navigationElement.getParElementList().get(i);
                                if (parElement.hasAudioSequence()) {
                                    previousParElement = parElement;
                                    break;
                                }

                                ++i;
                            }
                        }
                    }
                }
            }
        }

        return previousParElement;
    }

    /**
     * Analog to ({@link ParElement#getPreviousParElement(NavigationLevel)}),
     * see explanation there.
     * 
     * @param level
     *            navigation level for this search
     * @return next &lt;par/&gt; element
     * @see ParElement#getPreviousParElement(NavigationLevel)
     */
    public ParElement getNextParElement(NavigationLevel level) {
        // Mirrors getPreviousParElement, but always takes the first audible par of the found
        // navigation element.
        ParElement nextParElement = null;

        if (DPLCoreConstants.NAVIGATION_LEVEL.PAGE == level.getLevel()) {
            if (this.parentPage != null) {
                Page nextPage = this.parentPage.getNextPage();
                if (nextPage != null) {
                    if (nextPage.getParElement() != null) {
                        ParElement parElement = nextPage.getParElement();
                        if (parElement.hasAudioSequence()) {
                            nextParElement = parElement;
                        } else {
                            nextParElement = parElement.getNextParElement(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY));
                        }
                    }
                }
            }
        } else {
            if (this.parentNavigationElement != null) {
                if (DPLCoreConstants.NAVIGATION_LEVEL.SUB_SECTION <= level.getLevel()) {
                    int i = this.parentNavigationElement.getParElementList().indexOf(this);
                    if (i > -1) {
                        ++i;
                        while (i < this.parentNavigationElement.getParElementList().size()) {
                            ParElement parElement = this.parentNavigationElement.getParElementList().get(i);
                            if (parElement.hasAudioSequence()) {
                                nextParElement = parElement;
                                break;
                            }

                            ++i;
                        }
                    }
                }

                if (nextParElement == null) {
                    // At levels below 9 this path is always used, giving the first audible par of
                    // the next element on that level; null at the end of the book.
                    NavigationElement navigationElement = this.parentNavigationElement.getNextNavigationElement(
                            this.parentNavigationElement, level);

                    if (navigationElement != null) {
                        int i = 0;
                        while (i < navigationElement.getParElementList().size()) {
                            ParElement parElement = navigationElement.getParElementList().get(i);
                            if (parElement.hasAudioSequence()) {
                                nextParElement = parElement;
                                break;
                            }

                            ++i;
                        }
                    }
                }
            }
        }

        return nextParElement;
    }

    /**
     * Returns the first audio sequence of this par element or, if it has none,
     * of the next par element holding audio.
     * 
     * @return first audio sequence, or null if there is no audio sequence
     */
    public AudioSequence getFirstAudioSequence() {
        AudioSequence firstAudioSequence = null;

        if (this.hasAudioSequence()) {
            firstAudioSequence = this.audioSequenceList.get(0);
        } else {
            // May recurse across many audio-less par elements until one with audio or the end of
            // the book is reached.
            ParElement nextParElement = this.getNextParElement(new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY));
            if (nextParElement != null) {
                firstAudioSequence = nextParElement.getFirstAudioSequence();
            }
        }

        return firstAudioSequence;
    }

    /**
     * timeOffset is relative to the parent navigation element's DODP start. Subtracting this par's
     * offset within its element makes it relative to this par. Example: par offset 7000, element
     * offset 4000, input 5000 leaves 2000. Needs a non-null parent navigation element.
     */
    public AudioSequence getAudioSequenceForDODPBookmark(long timeOffset) {
        long dodpRelativeTimeOffset = getDODPTimeOffset();
        dodpRelativeTimeOffset -= this.parentNavigationElement.getDODPTimeOffset();

        timeOffset -= dodpRelativeTimeOffset;

        AudioSequence audioSequence = null;

        // The end is inclusive, so an offset equal to the duration still matches; a negative
        // offset is passed on to the audio sequences.
        if (timeOffset <= getDuration()) {
            for (AudioSequence audioSequence2 : this.audioSequenceList) {
                audioSequence = audioSequence2.getAudioSequenceForDODPBookmark(timeOffset);
                if (audioSequence != null) {
                    break;
                }
            }
        }

        return audioSequence;
    }

    /**
     * The parent's DODP offset plus the durations of the earlier sibling par elements, giving this
     * par's start inside its SMIL file.
     */
    public long getDODPTimeOffset() {
        long dodpBookmarkTimeOffset = 0;

        if (this.parentNavigationElement != null) {
            dodpBookmarkTimeOffset = this.parentNavigationElement.getDODPTimeOffset();

            for (ParElement parElement : this.parentNavigationElement.getParElementList()) {
                if (this.equals(parElement)) {
                    break;
                } else {
                    dodpBookmarkTimeOffset += parElement.getDuration();
                }
            }
        }

        return dodpBookmarkTimeOffset;
    }

    @Override
    public String toString() {
        return this.id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Gives 31 + id hash; identity is the id alone, matching equals.
        result = prime * result + getId().hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object parElement) {
        if (this == parElement) {
            return true;
        } else if (parElement == null) {
            return false;
        } else if (parElement instanceof ParElement) {
            ParElement that = (ParElement) parElement;
            return this.getId().equals(that.getId());
        } else {
            return false;
        }
    }

}
