package de.tordanix.dzb_app.server.loader.genre_loader;

import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;
import java.util.Date;

/**
 * Request for the genre tree of a catalog up to a level, optionally only with works lendable
 * since a date (novelties). Equality and hash ignore the list position, so the request can serve
 * as key of the genre cache.
 */
public class GenreQueryRequest implements Serializable {

    // Constants
    private static final long serialVersionUID = 1L;
    /**
     * Depth of the genre tree requested unless a level is set.
     */
    private static final int DEFAULT_LEVEL = 3;

    // Members
    private Catalog catalog;
    private int level;
    /**
     * null means no novelty restriction. The date is part of the cache key.
     */
    private Date minLendDate;
    /**
     * Left out of equals and hashCode, so requests that differ only in position hit the same cache
     * entry.
     */
    private int listPosition;

    // ****************************************** Methods: Constructor **************************************************
    /**
     * Constructor for the GenreQueryRequest class
     */
    public GenreQueryRequest(Catalog catalog) {
        this.catalog = catalog;
        this.level = DEFAULT_LEVEL;
        this.minLendDate = null;
        this.listPosition = 0;
    }

    // ****************************************** Methods: Catalog **************************************************
    public Catalog getCatalog() {
        return this.catalog;
    }

    /**
     * Changing catalog, level or date after the request is used as a map key leaves it in the
     * wrong hash bucket.
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    // ****************************************** Methods: Level **************************************************
    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    // ****************************************** Methods: Min Lend Date **************************************************
    public Date getMinLendDate() {
        return this.minLendDate;
    }

    public boolean hasMinLendDate() {
        return this.minLendDate != null;
    }

    public void setMinLendDate(Date minLendDate) {
        this.minLendDate = minLendDate;
    }

    // ****************************************** Methods: List Position **************************************************
    public int getListPosition() {
        return this.listPosition;
    }

    /**
     * Safe to change on a cached key, since the position is not part of equality.
     */
    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    // ****************************************** Overridden Methods **************************************************
    @Override
    public int hashCode() {
        int resultHash = 1;

        // catalog must not be null, because both hashCode and equals dereference it. Example:
        // catalog hash 7 and level 3 give 31 + 7 = 38, then 38 * 31 + 3 = 1181.
        resultHash = 31 * resultHash + this.catalog.hashCode();
        resultHash = 31 * resultHash + this.level;
        // A request without a date adds nothing here. One with a date also mixes in its hash.
        if (this.hasMinLendDate()) {
            resultHash = 31 * resultHash + this.minLendDate.hashCode();
        }

        return resultHash;
    }

    @Override
    public boolean equals(Object object) {
        // Check for identical objects
        if (this == object) {
            return true;
        }

        // Check for null objects
        if (object == null) {
            return false;
        }

        // Check class equality
        if (!(object instanceof GenreQueryRequest)) {
            return false;
        }

        // Cast the generic object
        GenreQueryRequest other = (GenreQueryRequest) object;

        // Compare the details
        return this.catalog.equals(other.getCatalog())
                && this.level == other.getLevel()
                && Helpers.compareDates(this.minLendDate, other.getMinLendDate());
    }
}
