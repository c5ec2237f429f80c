package de.tordanix.dzb_app.actions.list_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.work.Series;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

/**
 * {@link SeriesAction}s allow to search specific listings for works of the same {@link Series}.
 */
public class SeriesAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * Create a new {@link SeriesAction}.
     * @param catalog
     *      The {@link Catalog} in which to search.
     * @param series
     *      The {@link Series} for which similar works are searched.
     * @return
     *      An {@link SeriesAction} that will search in a given {@link Catalog}
     *      for similar works of only one {@link Series}.
     */
    public static SeriesAction create(Catalog catalog, Series series) {

        String seriesLabel;
        // Video catalogs use the video label; every other media type uses the book label.
        switch (catalog.getMediaType()) {

            case VIDEO:
                seriesLabel = ApplicationInstance.getResourceString(R.string.actionSeriesVideo);
                break;

            default:
                seriesLabel = ApplicationInstance.getResourceString(R.string.actionSeriesBook);
                break;
        }

        return new SeriesAction(
                seriesLabel,
                catalog,
                series);
    }

    /**
     * Media type for search.
     */
    private Catalog catalog;

    /**
     * Series for which all works are searched.
     */
    private Series series;

    /**
     * Creates a new SeriesAction object.
     * @param name
     *      UI label for creating an {@link android.view.Menu} or a Button.
     * @param catalog
     *      Media type for search.
     * @param series
     *      Series for which all works are searched.
     */
    private SeriesAction(String name, Catalog catalog, Series series) {
        super(name);
        this.catalog = catalog;
        this.series = series;
    }

    /**
     * Returns the media type for search.
     * @return
     *      The media type for search.
     */
    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Returns the series for which all works are searched.
     * @return
     *      The series for which all works are searched.
     */
    public Series getSeries() {
        return series;
    }

    /**
     * Returns a hash code for this action.
     * @return
     *      A hash code for this action.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the series counts toward identity; the catalog is ignored, so one series in two
        // catalogs compares equal.
        result = prime * result + series.hashCode();
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link SeriesAction} or not.<br>
     * <br>
     * Comparison only happens based on the {@link #series} of this {@link SeriesAction}.
     * @param obj
     *      The reference object with which to compare.
     * @return
     *      True, if this object is the same as the given parameter.
     *      Else False.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SeriesAction)) {
            return false;
        }
        SeriesAction other = (SeriesAction) obj;
        return series.equals(other.getSeries());
    }
}
