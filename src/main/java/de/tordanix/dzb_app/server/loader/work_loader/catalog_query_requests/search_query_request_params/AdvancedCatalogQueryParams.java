/*
 * Holds optional filters for an advanced catalog search: lend-date, publication-year, run-time and
 * volume-count bounds, a downloadable flag and a Braille font list. Each bound is null while
 * unset, and the matching has… check lets callers send only the bounds that are set. create()
 * returns an instance with every bound unset, the flag false and the list holding every font, and
 * the setters then fill in values. equals and hashCode compare by value, so two instances with the
 * same filters are equal and hash alike.
 */
package de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.search_query_request_params;

import de.tordanix.dzb_app.data.work.works.books.Braille;
import de.tordanix.dzb_app.util.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AdvancedCatalogQueryParams implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * The constructor is private, so this is the only way to get an instance, and it starts with
     * no filter set.
     */
    public static AdvancedCatalogQueryParams create() {
        return new AdvancedCatalogQueryParams();
    }


    /**
     * Each bound is stored as given, and no setter compares a min with its max.
     */
    private Date minLendDate;
    private Date maxLendDate;
    private Integer minPublicationYear;
    private Integer maxPublicationYear;
    private Integer minRunTime;
    private Integer maxRunTime;
    private Integer minNumberOfVolumes;
    private Integer maxNumberOfVolumes;
    private boolean mustBeDownloadable;
    /**
     * setBrailleFontList never stores a null or empty list here, and the default holds every
     * Braille.Font value.
     */
    private ArrayList<Braille.Font> brailleFontList;


    private AdvancedCatalogQueryParams() {
        minLendDate = null;
        maxLendDate = null;
        minPublicationYear = null;
        maxPublicationYear = null;
        minRunTime = null;
        maxRunTime = null;
        minNumberOfVolumes = null;
        maxNumberOfVolumes = null;
        mustBeDownloadable = false;
        // The copy into a new ArrayList is needed because Arrays.asList returns a fixed-size list
        // that could not be added to or removed from later.
        brailleFontList = new ArrayList<>(Arrays.asList(Braille.Font.values()));
    }


    public Date getMinLendDate() { return minLendDate; }
    public boolean hasMinLendDate() { return minLendDate != null; }

    public void setMinLendDate(Date date) { minLendDate = date; }


    public Date getMaxLendDate() { return maxLendDate; }
    public boolean hasMaxLendDate() { return maxLendDate != null; }

    public void setMaxLendDate(Date date) { maxLendDate = date; }


    public Integer getMinPublicationYear() { return minPublicationYear; }
    public boolean hasMinPublicationYear() { return minPublicationYear != null; }

    public void setMinPublicationYear(Integer year) { minPublicationYear = year; }


    public Integer getMaxPublicationYear() { return maxPublicationYear; }
    public boolean hasMaxPublicationYear() { return maxPublicationYear != null; }

    public void setMaxPublicationYear(Integer year) { maxPublicationYear = year; }


    public Integer getMinRunTime() { return minRunTime; }
    public boolean hasMinRunTime() { return minRunTime != null; }

    public void setMinRunTime(Integer runTime) { minRunTime = runTime; }


    public Integer getMaxRunTime() { return maxRunTime; }
    public boolean hasMaxRunTime() { return maxRunTime != null; }

    public void setMaxRunTime(Integer runTime) { maxRunTime = runTime; }


    public Integer getMinNumberOfVolumes() { return minNumberOfVolumes; }
    public boolean hasMinNumberOfVolumes() { return minNumberOfVolumes != null; }

    public void setMinNumberOfVolumes(Integer number) { minNumberOfVolumes = number; }


    public Integer getMaxNumberOfVolumes() { return maxNumberOfVolumes; }
    public boolean hasMaxNumberOfVolumes() { return maxNumberOfVolumes != null; }

    public void setMaxNumberOfVolumes(Integer number) { maxNumberOfVolumes = number; }


    public boolean getMustBeDownloadable() { return mustBeDownloadable; }

    public void setMustBeDownloadable(boolean value) { mustBeDownloadable = value; }


    /**
     * Returns the stored list itself, so changes made through it also change this object's equals
     * and hashCode results.
     */
    public ArrayList<Braille.Font> getBrailleFontList() { return brailleFontList; }

    // A null or empty list falls back to all fonts
    public void setBrailleFontList(ArrayList<Braille.Font> list) {
        // A non-empty list is kept as the same object, not copied, so later edits by the caller
        // show up in these params.
        brailleFontList = list == null || list.isEmpty() ? new ArrayList<>(Arrays.asList(Braille.Font.values())) : list;
    }


    /**
     * Unset bounds add nothing to the hash, so it matches equals, which treats two nulls as equal.
     * Only the number of fonts enters the hash, so lists that equals treats as equal, in any order,
     * hash alike.
     */
    public int hashCode() {
        int hash = 1;

        if (hasMinLendDate()) {
            hash = (hash * 31) + minLendDate.hashCode();
        }

        if (hasMaxLendDate()) {
            hash = (hash * 31) + maxLendDate.hashCode();
        }

        if (hasMinPublicationYear()) {
            hash = (hash * 31) + minPublicationYear.hashCode();
        }

        if (hasMaxPublicationYear()) {
            hash = (hash * 31) + maxPublicationYear.hashCode();
        }

        if (hasMinRunTime()) {
            hash = (hash * 31) + minRunTime.hashCode();
        }

        if (hasMaxRunTime()) {
            hash = (hash * 31) + maxRunTime.hashCode();
        }

        if (hasMinNumberOfVolumes()) {
            hash = (hash * 31) + minNumberOfVolumes.hashCode();
        }

        if (hasMaxNumberOfVolumes()) {
            hash = (hash * 31) + maxNumberOfVolumes.hashCode();
        }

        // With nothing else set, hash goes from 1 to 1 * 31 + 1237 (the hash of Boolean false) =
        // 1268, and the next line makes it 1268 * 31 plus the number of fonts.
        hash = (hash * 31) + Boolean.valueOf(mustBeDownloadable).hashCode();

        hash = (hash * 31) + brailleFontList.size();

        return hash;
    }

    /**
     * Returns true only when every bound matches through Helpers.compareDates or
     * Helpers.compareInteger, the flags agree, and the font lists have the same size with this
     * list containing all of the other's entries, so font order does not matter.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof AdvancedCatalogQueryParams)) {
            return false;
        } else {
            AdvancedCatalogQueryParams other = (AdvancedCatalogQueryParams) obj;
            // Returns false at the first mismatch. For example, with equal bounds, font lists [A,
            // B] and [B, A] give true, while [A] and [A, B] fail on size.
            return !Helpers.compareDates(minLendDate, other.getMinLendDate())
                    || !Helpers.compareDates(maxLendDate, other.getMaxLendDate())
                    || !Helpers.compareInteger(minPublicationYear, other.getMinPublicationYear())
                    || !Helpers.compareInteger(maxPublicationYear, other.getMaxPublicationYear())
                    || !Helpers.compareInteger(minRunTime, other.getMinRunTime())
                    || !Helpers.compareInteger(maxRunTime, other.getMaxRunTime())
                    || !Helpers.compareInteger(minNumberOfVolumes, other.getMinNumberOfVolumes())
                    || !Helpers.compareInteger(maxNumberOfVolumes, other.getMaxNumberOfVolumes())
                    || Boolean.compare(mustBeDownloadable, other.getMustBeDownloadable()) != 0
                    || brailleFontList.size() != other.getBrailleFontList().size()
                    || !brailleFontList.containsAll(other.getBrailleFontList())
                    ? false
                    : true;
        }
    }

}
