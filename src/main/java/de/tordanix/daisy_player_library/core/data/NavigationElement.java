package de.tordanix.daisy_player_library.core.data;

import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;
import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;

import java.util.ArrayList;

/**
 * A navigation element is a book&rsquo;s content item, a book part. It has a
 * position in the book, an id, a title, a navigation level, a duration, a time
 * offset which has to be accumulated up to this navigation element, a list of
 * &lt;par/&gt; elements and a list of navigation elements which is empty if
 * this navigation element has no children.
 * 
 */
public class NavigationElement {
    /**
     * Null only for the root; addChildNavigationElement sets it when this element is attached
     * directly to a node.
     */
    private NavigationElement parentNavigationElement;

    private ArrayList<ParElement> parElementList;
    private ArrayList<NavigationElement> childNavigationElementList;

    private String id;
    private String smilFileName;

    private String title;

    private NavigationLevel navigationLevel;

    /**
     * Read by getVisibleChildNavigationElementList; a level-0 element can be set to true but never
     * back to false, see collapseThisNavigationElement.
     */
    private boolean expanded;

    /**
     * Constructs a new {@link NavigationElement} with the given id and title.
     * 
     * @param id
     * @param title
     */
    public NavigationElement(String id, String smilFileName, String title, NavigationLevel navLevel, boolean expanded) {
        super();

        this.parentNavigationElement = null;
        // Both lists start empty and are returned by reference from their getters, so callers that
        // add to them change this element.
        this.parElementList = new ArrayList<ParElement>();
        this.childNavigationElementList = new ArrayList<NavigationElement>();

        this.id = id;
        this.smilFileName = smilFileName;
        this.title = title;

        this.navigationLevel = navLevel;

        this.expanded = expanded;
    }

    public NavigationElement getParentNavigationElement() {
        return this.parentNavigationElement;
    }

    public void setParentNavigationElement(NavigationElement parentNavigationElement) {
        this.parentNavigationElement = parentNavigationElement;
    }

    /**
     * Returns the navigation element&rsquo;s list of {@link ParElement}
     * objects.
     * 
     * @return list of {@link ParElement} objects
     */
    public ArrayList<ParElement> getParElementList() {
        return parElementList;
    }

    /**
     * Adds a &lt;par/&gt; element to a navigation item.
     * 
     * @param parElement
     */
    public void addParElement(ParElement parElement) {
        parElementList.add(parElement);
    }

    public String getId() {
        return id;
    }
    
    public String getSmilFileName() {
        return this.smilFileName;
    }

    /**
     * Returns this content item&rsquo;s title.
     * 
     * @return title
     */
    public String getTitle() {
        return title;
    }

    public NavigationLevel getNavigationLevel() {
        return this.navigationLevel;
    }

    /**
     * Returns this content item&rsquo;s duration in milliseconds.
     * 
     * @return duration in milliseconds
     */
    public long getDuration() {
        // Sums the audio of this element and, recursively, of every descendant; an element with no
        // par elements and no children yields 0.
        long duration = 0;

        for (ParElement parElement : this.parElementList) {
            duration += parElement.getDuration();
        }

        for (NavigationElement navigationElement : this.childNavigationElementList) {
            duration += navigationElement.getDuration();
        }

        return duration;
    }

    /**
     * Returns this content item&rsquo;s duration in milliseconds without taking
     * its child navigation elements into account.
     * 
     * @return duration in milliseconds
     */
    public long getDurationWithoutChildNavigationElements() {
        long duration = 0;

        for (ParElement parElement : this.parElementList) {
            duration += parElement.getDuration();
        }

        return duration;
    }

    /**
     * Returns the start in milliseconds: the parent's start, plus all of the parent's own par
     * audio, plus the full durations of the siblings before this one. Example: parent starts at
     * 1000, its pars last 500, one earlier sibling lasts 2000, so this element starts at 3500. The
     * cost grows with depth because every level recomputes the one above.
     */
    public long getPositionInBook() {
        long positionInBook = 0;

        if (this.parentNavigationElement != null) {
            positionInBook = this.parentNavigationElement.getPositionInBook();

            for (ParElement parElement : this.parentNavigationElement.getParElementList()) {
                positionInBook += parElement.getDuration();
            }

            // Siblings are matched by equals, which compares only ids, so two siblings sharing an
            // id would stop the sum at the first of them.
            for (NavigationElement navigationElement : this.parentNavigationElement.getChildNavigationElementList()) {
                if (this.equals(navigationElement)) {
                    break;
                } else {
                    positionInBook += navigationElement.getDuration();
                }
            }
        }

        return positionInBook;
    }

    /**
     * @param searchTerm
     * @return matching list
     */
    public ArrayList<NavigationElement> getMatchingNavigationElementListFor(String searchTerm) {
        ArrayList<NavigationElement> navigationElementList = new ArrayList<NavigationElement>();

        // Null or empty search terms give an empty list, not every element.
        if (searchTerm == null || searchTerm.equals("")) {
            return navigationElementList;
        }

        if (DPLCoreHelper.textMatchesSearchTerm(this.getTitle(), searchTerm)) {
            navigationElementList.add(this);
        }

        // Results come in depth-first pre-order, so a parent is listed before its matching
        // children.
        for (NavigationElement childNavigationElement : this.childNavigationElementList) {
            navigationElementList.addAll(childNavigationElement.getMatchingNavigationElementListFor(searchTerm));
        }

        return navigationElementList;
    }

    /**
     * Returns the navigation element&rsquo;s child navigation elements.
     * 
     * @return list of {@link NavigationElement} objects
     */
    public ArrayList<NavigationElement> getChildNavigationElementList() {
        return childNavigationElementList;
    }

    /**
     * Returns the navigation element&rsquo;s visible child navigation elements
     * if this navigaton element path is expanded, otherwise only this
     * navigation element will be returned.
     * 
     * @return
     */
    public ArrayList<NavigationElement> getVisibleChildNavigationElementList() {
        ArrayList<NavigationElement> visibleNavigationElementList = new ArrayList<NavigationElement>();

        // immer, also unabhngig vom Expand-Status, diese NavigationElement
        // hinzufgen, da alle auf oberster Ebene sein sollen (Ebene 1)
        if (this.navigationLevel.getLevel() != DPLCoreConstants.NAVIGATION_LEVEL.ROOT) {
            visibleNavigationElementList.add(this);
        }

        // Children of a collapsed element are skipped with all their descendants, whatever their
        // own expanded flag says.
        if (this.expanded == true) {
            for (NavigationElement childNavigationElement : childNavigationElementList) {
                visibleNavigationElementList.addAll(childNavigationElement.getVisibleChildNavigationElementList());
            }
        }

        return visibleNavigationElementList;
    }

    /**
     * Adds a child navigation element.
     * 
     * @param navigationElement
     */
    public void addChildNavigationElement(NavigationElement navigationElement) {
        // Builds the tree from a flat, document-ordered sequence: an element with the same level
        // as the last child becomes a new sibling, any other level goes one step down into that
        // last child. Example: adding levels 1, 2, 2, 1 under the root gives two level-1 children,
        // the first holding both level-2 elements.
        NavigationElement latestChildNavigationElement = null;

        if (!childNavigationElementList.isEmpty()) {
            latestChildNavigationElement = childNavigationElementList.get(childNavigationElementList.size() - 1);
        }

        // The first child is always attached directly, whatever its level, so a level-3 element
        // arriving before any level-2 one sits one step below its parent.
        if (latestChildNavigationElement
                == null || 
                latestChildNavigationElement.getNavigationLevel().getLevel() ==
                navigationElement.getNavigationLevel().getLevel())
        {
            navigationElement.setParentNavigationElement(this);
            childNavigationElementList.add(navigationElement);
        } else {
            latestChildNavigationElement.addChildNavigationElement(navigationElement);
        }
    }

    /**
     * Returns a flag indicating, whether this navigation element may be
     * collapsed, e.g. has child elements.
     * 
     * @return flag indicating whether this navigation element may be collapsed
     */
    public boolean isExpandable() {
        if (childNavigationElementList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a flag indicating whether this navigation element is expanded,
     * e.g. the node is opened to show its child nodes.
     * 
     * @return flag indicating whether this navigation element is expanded
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Collapses this navigation element.
     */
    public void collapseThisNavigationElement() {
        // The root always stays expanded so its children remain visible.
        if (this.navigationLevel.getLevel() != DPLCoreConstants.NAVIGATION_LEVEL.ROOT) {
            this.expanded = false;
        }
    }

    /**
     * Collapses this navigation element and all of its child navigation
     * elements.
     */
    public void collapseThisNavigationElementAndAllOfItsChildren() {
        this.collapseThisNavigationElement();

        for (NavigationElement childNavigationElement : childNavigationElementList) {
            childNavigationElement.collapseThisNavigationElementAndAllOfItsChildren();
        }
    }

    /**
     * Expands the navigation item&rsquo;s path and all of its parents.
     */
    public void expandThisNavigationElement() {
        // Expands the whole path up to the root so this element becomes visible in
        // getVisibleChildNavigationElementList.
        this.expanded = true;

        if (this.parentNavigationElement != null) {
            this.parentNavigationElement.expandThisNavigationElement();
        }
    }

    public void expandThisNavigationElementAndAllOfItsChildren() {
        expandThisNavigationElement();

        for (NavigationElement childNavigationElement : childNavigationElementList) {
            childNavigationElement.expandThisNavigationElementAndAllOfItsChildren();
        }
    }

    /**
     * Called on a parent with its child as currentNavigationElement; walks upward when nothing is
     * found here. Elements deeper than navLevel are never returned by this element directly.
     */
    public NavigationElement getPreviousNavigationElement(NavigationElement currentNavigationElement,
            NavigationLevel navLevel) {
        NavigationElement previousNavigationElement = null;

        // Only elements with children take part here; a leaf passes the question on to its parent
        // at once.
        if (this.navigationLevel.getLevel() <= navLevel.getLevel()) {
            if (this.childNavigationElementList.size() > 0) {
                if (!this.equals(currentNavigationElement)) {
                    // An ancestor on exactly the searched level is itself the previous stop when
                    // leaving its first child.
                    if (this.navigationLevel.getLevel() == navLevel.getLevel()) {
                        previousNavigationElement = this;
                    } else {
                        int i = this.childNavigationElementList.indexOf(currentNavigationElement);
                        if (i > -1) {
                            try {
                                // When i is 0 the first child has no predecessor and get(-1)
                                // throws, so the parent itself becomes the previous element.
                                NavigationElement childNavigationElement = childNavigationElementList.get(i - 1);
                                if (childNavigationElement != null) {
                                    // Descends to the deepest last element of the preceding
                                    // sibling that is not below navLevel.
                                    previousNavigationElement = childNavigationElement.getLastChild(navLevel);
                                }
                            } catch (IndexOutOfBoundsException e) {
                                // in diesem Fall wird das "vorherige" Element
                                // einfach das aktuelle Element sein
                                previousNavigationElement = this;
                            }
                        }
                    }
                }
            }
        }

        if (previousNavigationElement == null) {
            if (this.parentNavigationElement != null) {
                previousNavigationElement = this.parentNavigationElement.getPreviousNavigationElement(this, navLevel);
            }
        }

        return previousNavigationElement;
    }

    /**
     * Mirrors getPreviousNavigationElement: called on a parent with one of its children, or with
     * itself to get its first child.
     */
    public NavigationElement getNextNavigationElement(NavigationElement currentNavigationElement,
            NavigationLevel navLevel) {
        NavigationElement nextNavigationElement = null;

        // Strictly less than: an element already on navLevel does not step into its children, so
        // the search moves to its next sibling via the parent.
        if (this.navigationLevel.getLevel() < navLevel.getLevel()) {
            if (this.childNavigationElementList.size() > 0) {
                if (this.equals(currentNavigationElement)) {
                    nextNavigationElement = this.childNavigationElementList.get(0);
                } else {
                    int i = this.childNavigationElementList.indexOf(currentNavigationElement);
                    if (i > -1) {
                        try {
                            // Past the last child get throws; the result stays null and the parent
                            // is asked for this element's next sibling.
                            nextNavigationElement = childNavigationElementList.get(i + 1);
                        } catch (IndexOutOfBoundsException e) {
                            // nothing to do
                        }
                    }
                }
            }
        }

        if (nextNavigationElement == null) {
            if (this.parentNavigationElement != null) {
                nextNavigationElement = this.parentNavigationElement.getNextNavigationElement(this, navLevel);
            }
        }

        return nextNavigationElement;
    }

    /**
     * Returns the last child of this navigation element on the given level. If
     * the given navigation level is not below the navigation level of this
     * navigation element, the parameter element, e.g. this navigation element
     * will be returned.
     * 
     * @param navLevel
     *            the navigation level for the child (to)
     * @return the last child on navigation level navLevel, otherwise the
     *         parameter element
     */
    public NavigationElement getLastChild(NavigationLevel navLevel) {
        NavigationElement lastChild = null;

        // A leaf or an element already on or below navLevel ends the descent and returns itself.
        if (this.childNavigationElementList.size() == 0) {
            lastChild = this;
        } else if (this.navigationLevel.getLevel() >= navLevel.getLevel()) {
            lastChild = this;
        } else {
            lastChild = this.childNavigationElementList.get(childNavigationElementList.size() - 1);

            lastChild = lastChild.getLastChild(navLevel);
        }

        return lastChild;
    }

    /**
     * Returns this navigation element's (or its child-navigation-elements)
     * first audio sequence. May be null.
     * 
     * @return this navigation element's (or its
     *         child-navigation-elements&rsquo;) first audio sequence, may also
     *         be null
     */
    public AudioSequence getFirstAudioSequence() {
        AudioSequence firstAudioSequence = null;

        for (ParElement parElement : this.parElementList) {
            firstAudioSequence = parElement.getFirstAudioSequence();
            if (firstAudioSequence != null) {
                break;
            }
        }

        if (firstAudioSequence == null) {
            for (NavigationElement childNavigationElement : this.childNavigationElementList) {
                firstAudioSequence = childNavigationElement.getFirstAudioSequence();
                if (firstAudioSequence != null) {
                    break;
                }
            }
        }

        return firstAudioSequence;
    }

    /**
     * Matches this element's id against the ncxref; on a match the bookmark offset is made
     * relative to this element's DODP offset before the par elements are searched.
     */
    public AudioSequence getAudioSequenceForDODPBookmark(String ncxref, long timeOffset) {
        AudioSequence audioSequence = null;

        if (this.id.equals(ncxref)) {
            // Example: timeOffset 9000 with a DODP offset of 4000 leaves 5000 to be resolved
            // inside this element's par elements.
            long relativeTimeOffset = timeOffset - getDODPTimeOffset();
            for (ParElement parElement : this.parElementList) {
                audioSequence = parElement.getAudioSequenceForDODPBookmark(relativeTimeOffset);
                if (audioSequence != null) {
                    break;
                }
            }
        }

        // Children are searched only when this element found nothing, in child order, passing the
        // original absolute offset.
        if (audioSequence == null) {
            for (NavigationElement childNavigationElement : this.childNavigationElementList) {
                audioSequence = childNavigationElement.getAudioSequenceForDODPBookmark(ncxref, timeOffset);
                if (audioSequence != null) {
                    break;
                }
            }
        }
        return audioSequence;
    }

    /**
     * Sums the durations of the directly preceding elements that share this SMIL file, at any
     * level (level 100 means every level is a stop), so it gives where this element starts inside
     * its SMIL file. An element with no predecessor, or a predecessor from another file, yields 0.
     */
    public long getDODPTimeOffset() {
        long dodpBookmarkTimeOffset = 0;

        if (this.parentNavigationElement != null) {
            NavigationElement previousNavigationElement = this.parentNavigationElement.getPreviousNavigationElement(this,
                    new NavigationLevel(DPLCoreConstants.NAVIGATION_LEVEL.ANY));

            if (previousNavigationElement != null && previousNavigationElement.getSmilFileName().equals(this.smilFileName)) {
                // Recursive: the predecessor adds its own offset, so a chain of elements in one
                // file accumulates. Its getDuration includes its children.
                return previousNavigationElement.getDuration() +
                        previousNavigationElement.getDODPTimeOffset();
            }
        }
        

        return dodpBookmarkTimeOffset;
    }

    @Override
    public String toString() {
        // Example: level 2 with title "Intro" prints "2.:Intro".
        return String.format("%1$d.:%2$s", navigationLevel.getLevel(), title);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Identity is the id alone, matching equals; title, level and tree position are ignored,
        // and a null id throws here.
        return getId().hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object navigationElement) {
        if (this == navigationElement) {
            return true;
        } else if (navigationElement == null) {
            return false;
        } else if (navigationElement instanceof NavigationElement) {
            NavigationElement that = (NavigationElement) navigationElement;
            return this.getId().equals(that.getId());
        } else {
            return false;
        }
    }

}
