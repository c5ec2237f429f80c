package de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type;

import java.io.Serializable;

/**
 * Store the information need for showing the Play Store page.
 */
public class HoerbuechereiPlayStoreButton extends NeutralButtonType implements Serializable {

    /**
     * Fixed version so serialized instances stay readable while the fields keep their shape;
     * change it only when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    // url to the Play Store page of the app
    private final String url = "https://play.google.com/store/apps/details?id=de.blindenbuecherei.nbh_app&hl=de";

    /**
     * Constructor.
     */
    public HoerbuechereiPlayStoreButton() {

        // Nothing special to do here.
    }

    /**
     * Return the url of the Play Store page.
     *
     * @return url
     */
    public String getUrl() {

        // The value is constant for every instance, so nothing has to be restored after
        // deserialization.
        return url;
    }
}
