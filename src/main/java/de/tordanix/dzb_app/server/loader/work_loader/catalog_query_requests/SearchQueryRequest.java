/*
 * Holds the parameters of a catalog search on top of the catalog kept by CatalogQueryRequest:
 * genre, sort method, search category, search term, optional advanced parameters and list
 * position. The constructor passes the catalog to the superclass, then resetToDefaults fills in
 * the all-genres object and the catalog's default sort method and category. The hasDefault checks
 * compare against those same defaults. equals and hashCode extend the superclass result with
 * genre, sort method, search fields and advanced parameters; the list position is in neither.
 */
package de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests;

import android.text.TextUtils;

import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.search_query_request_params.AdvancedCatalogQueryParams;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;

public class SearchQueryRequest extends CatalogQueryRequest implements Serializable {

    // Constants
    private static final long serialVersionUID = 1L;

    // Members
    private Genre genre;
    private SortMethod sortMethod;
    private SearchCategory searchCategory;
    private String searchTerm;
    private AdvancedCatalogQueryParams advancedParams;
    /**
     * Reset to 0 by resetToDefaults and excluded from equals and hashCode.
     */
    private int listPosition;

    // ****************************************** Methods: Constructor **************************************************
    /**
     * Constructor for the SearchQueryRequest class
     */
    public SearchQueryRequest(Catalog catalog) {
        super(catalog);

        // Runs after super(catalog), because resetToDefaults reads its defaults through
        // getCatalog.
        resetToDefaults();
    }

    // ****************************************** Methods: Genre **************************************************
    public Genre getGenre() {
        return this.genre;
    }

    public boolean hasDefaultGenre() {
        // Relies on genre being set; resetToDefaults always assigns the all-genres object.
        return this.genre.isAllGenresInstance();
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    // ****************************************** Methods: Sort Method **************************************************
    public SortMethod getSortMethod() {
        return this.sortMethod;
    }

    public boolean hasDefaultSortMethod() {
        // Identity comparison with the catalog's current default sort method.
        return this.sortMethod == this.getCatalog().getDefaultSortMethod();
    }

    public void setSortMethod(SortMethod sortMethod) {
        this.sortMethod = sortMethod;
    }

    // ****************************************** Methods: Search Category **************************************************
    public SearchCategory getSearchCategory() {
        return this.searchCategory;
    }

    public boolean hasDefaultSearchCategory() {
        // Identity comparison with the catalog's current default search category.
        return this.searchCategory == this.getCatalog().getDefaultSearchCategory();
    }

    public void setSearchCategory(SearchCategory searchCategory) {
        this.searchCategory = searchCategory;
    }

    // ****************************************** Methods: Search Term **************************************************
    public String getSearchTerm() {
        return this.searchTerm;
    }

    public boolean hasSearchTerm() {
        // Null and empty strings both count as no term.
        return !TextUtils.isEmpty(this.searchTerm);
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    // ****************************************** Methods: Advanced Params **************************************************
    public AdvancedCatalogQueryParams getAdvancedParams() {
        return this.advancedParams;
    }

    public boolean hasAdvancedParams() {
        return this.advancedParams != null;
    }

    public void setAdvancedParams(AdvancedCatalogQueryParams advancedParams) {
        this.advancedParams = advancedParams;
    }

    // ****************************************** Methods: List Position **************************************************
    public int getListPosition() {
        return this.listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    // ****************************************** Overridden Methods **************************************************
    @Override
    public int hashCode() {
        // Starts from the superclass hash so that its fields contribute, then mixes in further
        // fields with the multiplier 31.
        int resultHash = super.hashCode();

        resultHash = 31 * resultHash + this.genre.hashCode();
        resultHash = 31 * resultHash + this.sortMethod.hashCode();
        // The category is mixed in only together with a non-empty term, so requests without a term
        // hash the same whatever their category.
        if (this.hasSearchTerm()) {
            resultHash = 31 * resultHash + this.searchCategory.hashCode();
            resultHash = 31 * resultHash + this.searchTerm.hashCode();
        }
        // Absent advanced parameters add nothing to the hash.
        if (this.hasAdvancedParams()) {
            resultHash = 31 * resultHash + this.advancedParams.hashCode();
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
        if (!(object instanceof SearchQueryRequest)) {
            return false;
        }

        // Cast the generic object
        SearchQueryRequest other = (SearchQueryRequest) object;

        // Compare the details
        if (!super.equals(other)
                || !this.genre.equals(other.getGenre())
                || !this.sortMethod.equals(other.getSortMethod())
                || !Helpers.compareSearchParams(this.searchTerm, this.searchCategory, other.getSearchTerm(), other.getSearchCategory())
                || !Helpers.compareAdvancedCatalogQueryParams(this.advancedParams, other.getAdvancedParams())) {
            // Reached when the superclass fields, genre, sort method, search term and category, or
            // advanced parameters differ; the list position is not compared.
            return false;
        }

        return true;
    }

    // ****************************************** Methods: Reset **************************************************
    public void resetToDefaults() {
        // Each reset creates a fresh all-genres object rather than keeping the previous genre
        // instance.
        this.genre = Genre.createAllGenresObject();
        this.sortMethod = this.getCatalog().getDefaultSortMethod();
        this.searchCategory = this.getCatalog().getDefaultSearchCategory();
        this.searchTerm = null;
        // Null means hasAdvancedParams reports false until new parameters are set.
        this.advancedParams = null;
        this.listPosition = 0;
    }
}
