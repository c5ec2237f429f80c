/*
 * Holds the parameters of one media-library order query: an order profile, sort method, search
 * category, search term and list position. The constructor stores the profile first and then calls
 * resetToDefaults, which copies the profile's default sort method and search category, or clears
 * both when there is no profile. setOrderProfile keeps a chosen sort method or category only if it
 * is non-default and offered by the new profile; otherwise it takes the new profile's default.
 * equals and hashCode combine the profile, sort and search fields but never the list position, so
 * requests that differ only in list position compare equal.
 */
package de.tordanix.dzb_app.server.loader.order_loader;

import android.text.TextUtils;

import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;

public class MediaLibraryQueryRequest implements Serializable {

    // Constants
    private static final long serialVersionUID = 1L;

    // Members
    private SortMethod sortMethod;
    private SearchCategory searchCategory;
    private String searchTerm;
    /**
     * Reset to 0 by resetToDefaults and left out of both equals and hashCode.
     */
    private int listPosition;
    private OrderProfile orderProfile;

    // ****************************************** Methods: Constructor **************************************************
    /**
     * Constructor for the MediaLibraryQueryRequest class
     */
    public MediaLibraryQueryRequest(OrderProfile orderProfile) {
        // Must be assigned before resetToDefaults runs, because that method reads the profile to
        // choose the default sort method and category.
        this.orderProfile = orderProfile;

        resetToDefaults();
    }

    // ****************************************** Methods: Order Profile **************************************************
    public OrderProfile getOrderProfile() {
        return this.orderProfile;
    }

    public boolean hasOrderProfile() {
        return (this.orderProfile != null);
    }

    public void setOrderProfile(OrderProfile orderProfile) {
        // The default check still runs against the old profile, because the field is only replaced
        // at the end. So a sort method equal to the old profile's default is swapped for the new
        // default even if the new profile also lists it. When there was no old profile, the check
        // is always true and the new default is taken.
        if (this.hasDefaultSortMethod() || !orderProfile.getSortMethodList().contains(this.getSortMethod())) {
            this.setSortMethod(orderProfile.getDefaultSortMethod());
        }
        // Same rule as for the sort method: a category survives only if it is non-default under
        // the old profile and contained in the new profile's category list.
        if (this.hasDefaultSearchCategory() || !orderProfile.getSearchCategoryList().contains(this.getSearchCategory())) {
            this.setSearchCategory(orderProfile.getDefaultSearchCategory());
        }

        // Assigned last so that the two checks above compare against the previous profile.
        this.orderProfile = orderProfile;
    }

    // ****************************************** Methods: Sort Method **************************************************
    public SortMethod getSortMethod() {
        return this.sortMethod;
    }

    public boolean hasSortMethod() {
        return (this.sortMethod != null);
    }

    public boolean hasDefaultSortMethod() {
        // True when there is no profile, no sort method, or a sort method identical (==) to the
        // profile's default. A request without a profile therefore always counts as default.
        return (!this.hasOrderProfile() || !this.hasSortMethod() || (this.sortMethod == this.orderProfile.getDefaultSortMethod()));
    }

    public void setSortMethod(SortMethod sortMethod) {
        this.sortMethod = sortMethod;
    }

    // ****************************************** Methods: Search Category **************************************************
    public SearchCategory getSearchCategory() {
        return this.searchCategory;
    }

    public boolean hasSearchCategory() {
        return (this.searchCategory != null);
    }

    public boolean hasDefaultSearchCategory() {
        // Same three-way rule as hasDefaultSortMethod, applied to the search category.
        return (!this.hasOrderProfile() || !this.hasSearchCategory() || (this.searchCategory == this.orderProfile.getDefaultSearchCategory()));
    }

    public void setSearchCategory(SearchCategory searchCategory) {
        this.searchCategory = searchCategory;
    }

    // ****************************************** Methods: Search Term **************************************************
    public String getSearchTerm() {
        return this.searchTerm;
    }

    public boolean hasSearchTerm() {
        // A null term and an empty term both count as no search term.
        return !TextUtils.isEmpty(this.searchTerm);
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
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
        // Uses the usual 31-multiplier scheme starting at 1. Sort method and category are mixed in
        // only while a profile is set; the term is mixed in only when non-empty, so null and ""
        // hash the same.
        int resultHash = 1;

        if (this.orderProfile != null) {
            resultHash = 31 * resultHash + this.orderProfile.hashCode();
            resultHash = 31 * resultHash + this.sortMethod.hashCode();
            resultHash = 31 * resultHash + this.searchCategory.hashCode();
        }
        if (this.hasSearchTerm()) {
            resultHash = 31 * resultHash + this.searchTerm.hashCode();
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
        if (!(object instanceof MediaLibraryQueryRequest)) {
            return false;
        }

        // Cast the generic object
        MediaLibraryQueryRequest other = (MediaLibraryQueryRequest) object;

        // Compare the details
        if (!Helpers.compareOrderProfiles(this.orderProfile, other.getOrderProfile())
                || !Helpers.compareSortMethods(this.sortMethod, other.getSortMethod())
                || !Helpers.compareSearchParams(this.searchTerm, this.searchCategory, other.getSearchTerm(), other.getSearchCategory())) {
            // Reached when the Helpers comparisons report a difference in profile, sort method or
            // search term and category; the list position is not compared.
            return false;
        }

        return true;
    }

    // ****************************************** Methods: Reset **************************************************
    public void resetToDefaults() {
        // The defaults come from the profile; with no profile both fields are cleared to null.
        if (this.hasOrderProfile()) {
            this.sortMethod = this.orderProfile.getDefaultSortMethod();
            this.searchCategory = this.orderProfile.getDefaultSearchCategory();
        } else {
            this.sortMethod = null;
            this.searchCategory = null;
        }
        // Clears the term and moves the list position back to the top.
        this.searchTerm = null;
        this.listPosition = 0;
    }
}
