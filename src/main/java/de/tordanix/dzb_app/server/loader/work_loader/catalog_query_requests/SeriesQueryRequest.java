/*
 * Describes a catalog query for the works of one series. The catalog goes to the superclass and
 * the series is fixed in the constructor, since there is no setter. equals and hashCode extend the
 * superclass comparison with the series, so two requests match only when super.equals holds and
 * their series are equal.
 */
package de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests;

import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.work.Series;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryRequest;

import java.io.Serializable;

public class SeriesQueryRequest extends CatalogQueryRequest implements Serializable {

    // Constants
    private static final long serialVersionUID = 1L;

    // Members
    private Series series;

    // ****************************************** Methods: Constructor **************************************************
    /**
     * Constructor for the SeriesQueryRequest class
     */
    public SeriesQueryRequest(Catalog catalog, Series series) {
        super(catalog);

        // With no setter, the series stays the same for the whole life of the object.
        this.series = series;
    }

    // ****************************************** Methods: Series **************************************************
    public Series getSeries() {
        return this.series;
    }

    // ****************************************** Overridden Methods **************************************************
    @Override
    public int hashCode() {
        int resultHash = super.hashCode();
        // Adds the series hash to the superclass hash with the multiplier 31.
        resultHash = 31 * resultHash + this.series.hashCode();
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
        if (!(object instanceof SeriesQueryRequest)) {
            return false;
        }

        // Cast the generic object
        SeriesQueryRequest other = (SeriesQueryRequest) object;

        // Compare the details
        if (!super.equals(other)
                || !this.series.equals(other.getSeries())) {
            // Returned when the superclass equality fails or the two series are not equal.
            return false;
        }

        return true;
    }
}
