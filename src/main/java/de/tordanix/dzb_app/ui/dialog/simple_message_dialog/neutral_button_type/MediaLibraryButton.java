package de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type;

import de.tordanix.dzb_app.data.order.OrderProfile;

import java.io.Serializable;

/**
 * Store the information need for a Media Library button.
 */
public class MediaLibraryButton extends NeutralButtonType implements Serializable {

    /**
     * Fixed version for serialization; OrderProfile is stored in a field, so it must itself be
     * serializable or writing this button will fail.
     */
    private static final long serialVersionUID = 1L;

    // A place to store the order profile that should be managed.
    private OrderProfile orderProfile;

    /**
     * Create a new instance.
     *
     * @param orderProfile Profile that was selected.
     */
    public MediaLibraryButton(OrderProfile orderProfile) {

        // Remember this profile.
        this.orderProfile = orderProfile;
    }

    /**
     * Return the profile. If this method is called, there must have been created a new instance
     * before.
     *
     * @return Orderprofile to manage.
     */
    public OrderProfile getOrderProfile() {

        // May return null if the constructor was given null; this class never checks it.
        return orderProfile;
    }
}
