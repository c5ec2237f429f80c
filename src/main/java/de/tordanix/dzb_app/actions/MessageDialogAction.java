package de.tordanix.dzb_app.actions;

import de.tordanix.dzb_app.Action;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type.MediaLibraryButton;
import de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type.NeutralButtonType;

import java.io.Serializable;

/**
 * Aktionen vom Typ <b>MessageDialogAction</b> zeigen dem Benutzer einen Hinweis an
 * und können mit der Schaltfläche "OK" quittiert werden.<br>
 * <br>
 * Die Action-Auflistung <b>Action</b> sagt dem Benutzer, was er als Nächstes machen sollte.<br>
 * <br>
 * Bsp.: "Die Bestellung ist eingegangen. Das Hörbuch kann gesucht werden."
 */
public class MessageDialogAction extends Action implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    private String message;
    private NeutralButtonType neutralButtonType;

    /**
     * Create a new MessageDialogAction that displays only the message itself.
     */
    public static MessageDialogAction create(String message) {
        // Without a neutral button, getNeutralButtonType() returns null, so callers must treat
        // null as a dialog with "OK" only.
        return new MessageDialogAction(message, null);
    }

    /**
     * Create a new MessageDialogAction that displays a given message and additionally
     * offers a button to change to the media library for the given {@link OrderProfile}.
     */
    public static MessageDialogAction createWithMediaLibraryButton(String message, OrderProfile orderProfile) {
        // The media library button keeps the given order profile, so the dialog can switch to that
        // profile's media library.
        return new MessageDialogAction(message, new MediaLibraryButton(orderProfile));
    }

    /**
     * New <b>MessageDialogAction</b> object.
     * @param message
     *      Der Text, der im Dialog angezeigt wird.
     */
    private MessageDialogAction(String message, NeutralButtonType neutralButtonType) {
        this.message = message;
        this.neutralButtonType = neutralButtonType;
    }

    /**
     * Liefert den Text, der im Dialog angezeigt wird.
     * @return
     *      Der Text, der im Dialog angezeigt wird.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns which additional button should be displayed besides the button
     * to dismiss the dialog ("OK").
     * @return
     *      Null, if only a button to dismiss the dialog should be displayed ("OK").
     *      Else which additional button should be displayed.
     */
    public NeutralButtonType getNeutralButtonType() {
        return neutralButtonType;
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
        // Only the message feeds the hash, matching equals(); two dialogs with the same text but
        // different buttons hash alike and compare equal. A null message throws
        // NullPointerException here.
        result = prime * result + message.hashCode();
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this {@link MessageDialogAction} or not.<br>
     * <br>
     * Comparison only happens based on this {@link #message}.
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
        if (!(obj instanceof MessageDialogAction)) {
            return false;
        }
        MessageDialogAction other = (MessageDialogAction) obj;
        // The neutral button type is ignored, so a set of actions keeps only one of two dialogs
        // that differ only in their button.
        return message.equals(other.getMessage());
    }
}
