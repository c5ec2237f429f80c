package de.tordanix.dzb_app.actions.list_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

/**
 * {@link AudioSampleAction}s allow to request an audio sample from server.
 */
public class AudioSampleAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@link AudioSampleAction} for the given {@link Work}.
     */
    public static AudioSampleAction create(Work work) {
        // The work's media type and catalog number become REST parameters, and the title is kept
        // only for display; work must not be null.
        return new AudioSampleAction(
                ApplicationInstance.getResourceString(R.string.actionAudioSample),
                DzbQuery.audioSample(work.getMediaType(), work.getCatalogNr()),
                work.getTitle());
    }

    /**
     * REST parameters that build the URL to an audio sample request.
     */
    private String audioSampleRestParams;

    /**
     * Title of work.
     */
    private String workTitle;

    /**
     * Creates a new AudioSampleAction object.
     * @param name
     *      UI label for creating an {@link android.view.Menu}.
     * @param audioSampleRestParams
     *      REST parameters that build the URL to an audio sample request.
     * @param workTitle
     *      Title of work.
     */
    private AudioSampleAction(String name, String audioSampleRestParams, String workTitle) {
        super(name);
        this.audioSampleRestParams = audioSampleRestParams;
        this.workTitle = workTitle;
    }

    /**
     * Returns the URL to an audio sample request.
     * @return
     *      The URL to an audio sample request.
     */
    public String getAudioSampleUrl() {
        // The base URL is fixed here unless the setting dzb.serverUrl points the app elsewhere (the
        // stand-in of stubs/), and the REST parameters are joined to it with a single slash, e.g.
        // ".../library" + "/" + params.
        String url = System.getProperty("dzb.serverUrl", "https://catalog.example/prod/library");
        return String.format("%1$s/%2$s", url, audioSampleRestParams);
    }

    public String getWorkTitle() { return workTitle; }

    /**
     * Returns a hash code for this action.
     * @return
     *      A hash code for this action.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash comes from the full URL, so two actions for the same media type and catalog
        // number match no matter what title they carry.
        result = prime * result + getAudioSampleUrl().hashCode();
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link AudioSampleAction} or not.<br>
     * <br>
     * Comparison only happens based on the audio sample URL of this {@link AudioSampleAction}.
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
        if (!(obj instanceof AudioSampleAction)) {
            return false;
        }
        AudioSampleAction other = (AudioSampleAction) obj;
        return getAudioSampleUrl().equals(other.getAudioSampleUrl());
    }
}
