/*
 * Builds catalogue works from server JSON and turns them back into JSON with the same keys. create
 * reads typWerkNr to choose a media-type subclass, whose construction runs through the Work
 * constructor. That constructor parses the mandatory fields, optional genre and person lists, an
 * optional series with its episode number, and several nullable fields. toJson writes all of these
 * back, merging the series keys into the top-level object, so its output can be passed to create
 * again. Works count as equal when their catalogue number and media type both match.
 */
package de.tordanix.dzb_app.data.work;

import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.work.works.Journal;
import de.tordanix.dzb_app.data.work.works.Video;
import de.tordanix.dzb_app.data.work.works.books.AudioBook;
import de.tordanix.dzb_app.data.work.works.books.Braille;
import de.tordanix.dzb_app.data.work.works.books.Ebook;
import de.tordanix.dzb_app.util.CoverDownloadService;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  Base class for all works
 */
public abstract class Work implements Serializable {

    private static final long serialVersionUID = 1L;

    /*
      Constants
     */

    // Keys used to access values of the specified work object type
    public static final String KEY_CATALOG_NR = "katalogNr";
    public static final String KEY_TITLE = "titel";
    public static final String KEY_TYPE_NR = "typWerkNr";
    public static final String KEY_GENRE_LIST = "systematikArray";
    private static final String KEY_ISBN = "isbnNr";
    public static final String KEY_PERSON_LIST = "namenFunktion";
    private static final String KEY_DNB = "dnb";
    private static final String KEY_IS_DOWNLOADABLE = "downloadMoeglich";
    private static final String KEY_DOWNLOAD_SIZE_IN_MB = "anzMB";
    private static final String KEY_EPISODE_NR = "famFolgeNr";
    private static final String KEY_ANNOTATION = "annotation";

    /*
      Static initializers
     */

    /**
     * Create a work object based on the given JSON structure
     *
     * Performs basic checks on values retrieved from JSON
     *
     * @param json Work JSON structure
     * @return Created work object
     * @throws JSONException Missing or invalid values in JSON structure
     */
    public static Work create(JSONObject json) throws JSONException {
        // An id with no matching MediaType throws here. The chosen subclass constructor ends up in
        // Work(json), which looks the type up again and stores it.
        MediaType aMediaType = MediaType.lookUpById(json.getInt(Work.KEY_TYPE_NR));
        if (aMediaType == null)
            throw new JSONException("Invalid work type");
        switch(aMediaType) {
            case BRAILLE:
                return new Braille(json);
            case AUDIO_BOOK:
                return new AudioBook(json);
            case VIDEO:
                return new Video(json);
            case JOURNAL:
                return new Journal(json);
            case EBOOK:
                return new Ebook(json);
            // Only reached for a MediaType constant that has no case above.
            default:
                // Invalid JSON structure
                throw new JSONException("Invalid work type");
        }
    }

    /*
      Member variables
     */

    private int catalogNr;
    private String title;
    private MediaType mediaType;
    private ArrayList<Genre> genreList;
    private ArrayList<Person> personList;
    private Series series;
    private Integer episodeNr;
    private String annotation, isbn, dnb;
    private boolean isDownloadable;
    private Integer downloadSizeInMb;

    /*
      Constructor
     */

    public Work(JSONObject json) throws JSONException {
        // At first fixed values
        this.catalogNr = json.getInt(KEY_CATALOG_NR);
        // catalogNr, title and typWerkNr are mandatory: a missing or mistyped value throws and
        // rejects the whole work.
        this.title = json.getString(KEY_TITLE);

        // Following a param to define media type
        MediaType aMediaType = MediaType.lookUpById(json.getInt(KEY_TYPE_NR));
        if (aMediaType == null)
            throw new JSONException("Missing or invalid typWerkNr");
        else
            this.mediaType = aMediaType;

        // Optional fields
        this.genreList = null;
        // isNull is true for a missing key as well as an explicit JSON null, so in both cases
        // genreList stays null rather than empty. A single malformed genre entry makes the Genre
        // constructor throw, which rejects the whole work.
        if (!json.isNull(Work.KEY_GENRE_LIST)) {
            this.genreList = new ArrayList<Genre>();

            JSONArray jsonGenreArray = json.getJSONArray(Work.KEY_GENRE_LIST);
            for (int j = 0; j < jsonGenreArray.length(); j++) {
                JSONObject jsonGenre = jsonGenreArray.getJSONObject(j);
                this.genreList.add(new Genre(jsonGenre));
            }
        }

        this.personList = null;
        // Unlike genres, persons are parsed one at a time, and a bad entry is dropped instead of
        // failing the work. After filtering, the list is sorted by lfdNr through Person.compareTo.
        // Collections.sort is stable, so persons with equal lfdNr keep their JSON order.
        if (!json.isNull(KEY_PERSON_LIST)) {
            this.personList = new ArrayList<Person>();

            JSONArray jsonPersonArray = json.getJSONArray(Work.KEY_PERSON_LIST);
            for (int j = 0; j < jsonPersonArray.length(); j++) {
                Person aPerson = null;

                // The finally adds only persons that parsed. It also skips any whose role is
                // "suchname" in any letter case, which is compared under Locale.ROOT so the result
                // does not depend on the device locale.
                try {
                    aPerson = new Person(jsonPersonArray.getJSONObject(j));
                } catch (JSONException ignored) {
                } finally {
                    // Skip this person if name or role is not defined or search name is passed
                    if (aPerson != null && !aPerson.getRole().toLowerCase(Locale.ROOT).equals("suchname"))
                        this.personList.add(aPerson);
                }
            }

            // Ensure order of persons is by rank (see Person::lfdNr)
            Collections.sort(personList);
        }

        // Series
        this.series = null;
        // A missing or non-positive famNr makes Series throw; that exception is swallowed, and
        // series and episodeNr stay null. Once a series parses, famFolgeNr becomes mandatory. For
        // example, famNr 12 without famFolgeNr throws out of this constructor and rejects the
        // work.
        try {
            this.series = new Series(json);
        } catch (JSONException ignored) {
        } finally {
            if (this.series != null) {
                Integer iEpisodeNr = null;
                try {
                    iEpisodeNr = json.getInt(Work.KEY_EPISODE_NR);
                } catch (JSONException ignored) {
                    throw new JSONException("Work: Missing or invalid episode nr");
                } finally {
                    if (iEpisodeNr == null)
                        throw new JSONException("Work: Missing or invalid episode nr");
                }

                this.episodeNr = iEpisodeNr;
            }
        }

        // Nullable params
        this.annotation = Helpers.getNullableStringFromJsonObject(json, Work.KEY_ANNOTATION);
        this.isbn = Helpers.getNullableStringFromJsonObject(json, Work.KEY_ISBN);
        this.dnb = Helpers.getNullableStringFromJsonObject(json, Work.KEY_DNB);
        // A missing or non-boolean downloadMoeglich yields false.
        this.isDownloadable = json.optBoolean(Work.KEY_IS_DOWNLOADABLE, false);
        this.downloadSizeInMb = Helpers.getNullableAndPositiveIntegerFromJsonObject(json, Work.KEY_DOWNLOAD_SIZE_IN_MB);
    }

    /*
      Getters
     */

    public int getCatalogNr() {
        return catalogNr;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getTitle() {
        return title;
    }

    @SuppressWarnings("unused")
    public ArrayList<Genre> getGenreList() {
        return genreList;
    }

    @SuppressWarnings("unused")
    public ArrayList<Person> getPersonList() {
        return personList;
    }

    @SuppressWarnings("unused")
    public Series getSeries() {
        return series;
    }

    /**
     * episodeNr is assigned only together with series. Call this only when getSeries() is
     * non-null; otherwise unboxing the null Integer throws NullPointerException.
     */
    @SuppressWarnings("unused")
    public int getEpisodeNr() {
        return episodeNr;
    }

    @SuppressWarnings("unused")
    public String getAnnotation() {
        return annotation;
    }

    @SuppressWarnings("unused")
    public String getIsbn() {
        return isbn;
    }

    @SuppressWarnings("unused")
    public String getDnb() {
        return dnb;
    }

    @SuppressWarnings("unused")
    public boolean getIsDownloadable() {
        return isDownloadable;
    }

    @SuppressWarnings("unused")
    public Integer getDownloadSizeInMb() {
        return downloadSizeInMb;
    }

    /**
     * Each media-type subclass supplies its own publication year, which may be null.
     */
    public abstract Integer getPublicationYear();

    @SuppressWarnings("unused")
    public static File coverFile(MediaType ofMediaType, int catalogNr) {
        File coverImageFolder = CoverDownloadService.coverFolder();
        String imageFilename = String.format(Locale.ROOT, "%1$d_%2$d.png", ofMediaType.getId(), catalogNr);
        return new File(coverImageFolder, imageFilename);
    }

    public File getCoverFile() {
        return Work.coverFile(this.mediaType, this.catalogNr);
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public int hashCode() {
        // Override hashCode() and equals() to have a duplicate check in collections

        int prime = 31;
        int result = 1;
        // Combines catalogNr with mediaType, matching equals. The same catalogue number under two
        // media types gives two distinct works, for example in a HashSet.
        result = prime * result + catalogNr;
        result = prime * result + this.mediaType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        // Override hashCode() and equals() to have a duplicate check in collections

        if (this == object)
            return true;
        if (object == null)
            return false;
        if (!(object instanceof Work))
            return false;

        Work other = (Work) object;

        // The instanceof check accepts any Work subclass, so equality depends only on the
        // catalogue number and media type, not on the concrete class.
        return !(this.catalogNr != other.getCatalogNr() || !this.getMediaType().equals(other.getMediaType()));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject asJson = new JSONObject();

        // at first save the fixed values
        asJson.put(Work.KEY_CATALOG_NR, catalogNr);
        asJson.put(Work.KEY_TITLE, title);
        // Writing the media type id back under typWerkNr lets create pick the same subclass when
        // this JSON is read again.
        asJson.put(Work.KEY_TYPE_NR, mediaType.getId());

        // save nullable values
        if (personList != null) {
            JSONArray theArray = new JSONArray();
            // The stored list is already filtered and sorted, so reading it back yields the same
            // order. Person.toJson writes the raw name, not the reordered display name.
            for (Person aPerson : personList)
                theArray.put(aPerson.toJson());

            asJson.put(KEY_PERSON_LIST, theArray);
        }
        if (genreList != null) {
            JSONArray theArray = new JSONArray();
            for (Genre aGenre : genreList)
                theArray.put(aGenre.toJson());

            asJson.put(Work.KEY_GENRE_LIST, theArray);
        }
        if (series != null) {
            // The series keys go into the work object itself rather than a nested object, because
            // Series(json) reads famNr and famTitel from the work's own JSON.
            JSONObject theJson = series.toJson();
            for (Iterator<String> iter = theJson.keys(); iter.hasNext(); ) {
                String key = iter.next();
                asJson.put(key, theJson.get(key));
            }
            // episodeNr is always set when series is non-null, so reading this object back passes
            // the constructor's episode check.
            asJson.put(KEY_EPISODE_NR, episodeNr);
        }
        if (annotation != null)
            asJson.put(KEY_ANNOTATION, annotation);
        if (isbn != null)
            asJson.put(KEY_ISBN, isbn);
        if (dnb != null)
            asJson.put(KEY_DNB, dnb);
        // Always written, even when false, unlike the nullable fields around it.
        asJson.put(KEY_IS_DOWNLOADABLE, isDownloadable);
        if (downloadSizeInMb != null)
            asJson.put(KEY_DOWNLOAD_SIZE_IN_MB, downloadSizeInMb);

        return asJson;
    }

}
