package de.tordanix.dzb_app.ui.dialog.simple_message_dialog.neutral_button_type;

import java.io.Serializable;

/**
 * This is a base class for the different types of neutral buttons that the {@link
 * SimpleMessageDialog} can have.
 */
public abstract class NeutralButtonType implements Serializable {

    /**
     * Subclasses are serialized as this type, so the version is fixed here and each subclass
     * declares its own.
     */
    private static final long serialVersionUID = 1L;
}
