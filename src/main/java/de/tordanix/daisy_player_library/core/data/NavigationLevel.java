/*
 * Pairs a numeric navigation level with a display name. The level-only constructor looks up a
 * localized name in DPLCoreConstants.StringBundle. Equality, hashing and ordering use only the
 * number and ignore the name. NavigationElement and ParElement compare these numbers to decide how
 * deep navigation steps go.
 */
package de.tordanix.daisy_player_library.core.data;

import de.tordanix.daisy_player_library.core.util.DPLCoreConstants;

public class NavigationLevel implements Comparable<NavigationLevel> {
    private int level;
    private String name;

    /**
     * Stores the given name as is, with no bundle lookup.
     */
    public NavigationLevel(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public NavigationLevel(int level) {
        this.level = level;

        // Levels 0 to 10 and 100 each map to their own bundle key. Any other value, such as 42 or
        // -1, gets the "navLevelUnknown" string.
        switch (this.level) {
        case 0:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelRoot");
            break;
        case 1:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelHeadingOne");
            break;
        case 2:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelHeadingTwo");
            break;
        case 3:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelHeadingThree");
            break;
        case 4:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelHeadingFour");
            break;
        case 5:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelHeadingFive");
            break;
        case 6:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelHeadingSix");
            break;
        case 7:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelAdditional");
            break;
        case 8:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelPage");
            break;
        case 9:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelSubSection");
            break;
        case 10:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelPhrase");
            break;
        case 100:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelAny");
            break;
        default:
            this.name = DPLCoreConstants.StringBundle.getString("navLevelUnknown");
        }
    }

    public int getLevel() {
        return this.level;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The level itself serves as the hash, which matches equals ignoring the name.
        return this.level;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if ((obj instanceof NavigationLevel) == false) {
            return false;
        }

        NavigationLevel that = (NavigationLevel) obj;

        // The name is not compared, so new NavigationLevel("x", 3) equals new NavigationLevel(3).
        if (this.level != that.getLevel()) {
            return false;
        }

        return true;
    }


    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(NavigationLevel o) {
        // Orders ascending by level: comparing level 2 with level 5 returns -1. A null argument
        // throws NullPointerException at o.getLevel().
        if (this.level == o.getLevel()) {
            return 0;
        } else if (this.level < o.getLevel()) {
            return -1;
        } else {
            return 1;
        }
    }

}
