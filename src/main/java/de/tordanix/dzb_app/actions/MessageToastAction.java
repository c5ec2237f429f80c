package de.tordanix.dzb_app.actions;

import de.tordanix.dzb_app.Action;

import java.io.Serializable;

/**
 * Aktionen vom Typ <b>MessageToastAction</b> zeigen dem Benutzer einen kurzen Hinweis als Toast an,
 * der nicht quittiert werden muss.<br>
 * <br>
 * Bsp.: "Bitte warten..."
 */
public class MessageToastAction extends Action implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    private String message;

    /**
     * Create a new MessageToastAction that displays the given message.
     */
    public static MessageToastAction create(String message) {
        // The constructor is private, so this factory is the only way to build one.
        return new MessageToastAction(message);
    }

    /**
     * New <b>MessageToastAction</b> object.
     * @param message
     *      Der Text, der im Toast angezeigt wird.
     */
    private MessageToastAction(String message) {
        // Kept as given. A serialized action carries this exact text.
        this.message = message;
    }

    /**
     * Liefert den Text, der im Toast angezeigt wird.
     * @return
     *      Der Text, der im Toast angezeigt wird.
     */
    public String getMessage() {
        return message;
    }
}
