package de.tordanix.dzb_app.server.loader.work_loader;

import de.tordanix.dzb_app.data.Catalog;

import java.io.Serializable;

/**
 * Base of the requests for a list of works from one catalog (search or series). Identity is the
 * catalog; subclasses add their own details.
 */
public abstract class CatalogQueryRequest implements Serializable {

    // Constants
    private static final long serialVersionUID = 1L;

    // Members
    private Catalog catalog;

    // ****************************************** Methods: Constructor **************************************************
    /**
     * Constructor for the CatalogQueryRequest class
     */
    public CatalogQueryRequest(Catalog catalog) {
        this.catalog = catalog;
    }

    // ****************************************** Methods: Catalog **************************************************
    public Catalog getCatalog() {
        return this.catalog;
    }

    // ****************************************** Overridden Methods **************************************************
    @Override
    public int hashCode() {
        int resultHash = 1;
        // catalog must not be null. Example: catalog hash 7 gives 31 * 1 + 7 = 38.
        resultHash = 31 * resultHash + this.catalog.hashCode();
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
        if (!(object instanceof CatalogQueryRequest)) {
            return false;
        }

        // Cast the generic object
        CatalogQueryRequest other = (CatalogQueryRequest) object;

        // Compare the details
        return this.catalog.equals(other.getCatalog());
    }
}
