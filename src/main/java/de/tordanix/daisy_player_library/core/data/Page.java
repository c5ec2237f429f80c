/*
 * Represents one page target of a book: an id, a page class, the id of the par or text element it
 * points to, and a page number kept as a string. Pages form a doubly linked list through
 * previousPage and nextPage, which the caller must wire up with the setters. ParElement follows
 * these links when stepping at page level. The attached ParElement, set separately, is the bridge
 * to the page's navigation element and audio.
 */
package de.tordanix.daisy_player_library.core.data;

import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;

public class Page {
    private String id;
    private String pageClass;
    private String parOrTextElementId;
    private String number;
    private Page previousPage;
    private Page nextPage;

    private ParElement parElement;

    /**
     * The short form leaves the target element id and the number as empty strings, to be filled in
     * later through the setters. The links and the par element start as null.
     */
    public Page(String id, String pageClass) {
        super();

        this.id = id;
        this.pageClass = pageClass;
        this.parOrTextElementId = "";
        this.number = "";

        this.previousPage = null;
        this.nextPage = null;

        this.parElement = null;
    }

    public Page(String id, String pageClass, String parOrTextElementId, String number) {
        super();

        this.id = id;
        this.pageClass = pageClass;
        this.parOrTextElementId = parOrTextElementId;
        this.number = number;

        this.previousPage = null;
        this.nextPage = null;

        this.parElement = null;
    }

    public String getId() {
        return this.id;
    }

    public String getpageClass() {
        return this.pageClass;
    }

    public String getParOrTextElementId() {
        return this.parOrTextElementId;
    }

    public void setParOrTextElementId(String parOrTextElementId) {
        this.parOrTextElementId = parOrTextElementId;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Page getPreviousPage() {
        return this.previousPage;
    }

    public void setPreviousPage(Page previousPage) {
        this.previousPage = previousPage;
    }

    public Page getNextPage() {
        return this.nextPage;
    }

    public void setNextPage(Page nextPage) {
        this.nextPage = nextPage;
    }

    public ParElement getParElement() {
        return this.parElement;
    }

    public void setParElement(ParElement parElement) {
        this.parElement = parElement;
    }

    /**
     * Returns null until a par element is attached. Even then, the result is the par element's
     * parent navigation element, which may itself be null.
     */
    public NavigationElement getNavigationElement() {
        NavigationElement navigationElement = null;

        if (this.parElement != null) {
            navigationElement = this.parElement.getParentNavigationElement();
        }

        return navigationElement;
    }

    /**
     * Delegates to ParElement.getFirstAudioSequence. If the page's own par element holds no audio,
     * that call moves forward to the next par element that does.
     */
    public AudioSequence getFirstAudioSequence() {
        AudioSequence audioSequence = null;
        if (this.parElement != null) {
            audioSequence = this.parElement.getFirstAudioSequence();
        }
        return audioSequence;
    }

    @Override
    public String toString() {
        // Inserts the number into the localized "pageNumberString" pattern. A page built with the
        // short constructor shows an empty number.
        return String.format(DPLCoreConstants.StringBundle.getString("pageNumberString"), this.number);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashing and equality use only the id, so a null id throws NullPointerException here and
        // in equals.
        return getId().hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object page) {
        if (this == page) {
            return true;
        } else if (page == null) {
            return false;
        } else if (page instanceof Page) {
            Page that = (Page) page;
            return this.getId().equals(that.getId());
        } else {
            return false;
        }
    }
}
