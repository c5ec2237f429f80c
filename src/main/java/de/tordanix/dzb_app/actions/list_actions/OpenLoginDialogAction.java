package de.tordanix.dzb_app.actions.list_actions;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ListAction;
import de.tordanix.dzb_app.util.ApplicationInstance;

import java.io.Serializable;

/**
 * Aktionen vom Typ <b>OpenLoginDialogAction</b> sorgen dafür, dass sich ein Benutzer am System anmeldet und Bestellungen aufgeben kann.<br>
 * <br>
 * Die Action-Auflistung <b>ListAction</b> sagt dem Benutzer, was er als Nächstes machen sollte.<br>
 * <br>
 * Muss sich ein Benutzer bspw. anmelden, um eine Online-Bestellung durchzuführen, bekommt er das Ersuchen nach den Anmeldedaten auf der folgenden Liste der Handlungsvorschläge:
<br><pre>
 * Die Online-Bestellung wird vorbereitet.
 *  * Bitte melden Sie sich am System an. <--- LoginAction
 *  * Die Bestellung wird durchgeführt.
 *  * Die Bestellung wurde erfolgreich durchgeführt.
</pre><br>
 * Bsp.: "Bitte melden Sie sich am System an."
 */
public class OpenLoginDialogAction extends ListAction implements Serializable {

    // When storing this class instance to disk, the following serialVersionUID
    // can be used later on to verify that the serialized objects have compatible
    // class formats:
    private static final long serialVersionUID = 1L;

    /**
     * The label comes from resources at creation time, so it follows the locale active at that
     * moment.
     */
    public static OpenLoginDialogAction create() {
        return new OpenLoginDialogAction(
                ApplicationInstance.getResourceString(R.string.actionLoginDialog));
    }

    /**
     * New <b>OpenLoginDialogAction</b> object.
     * @param name
     *      UI label for creating an {@link android.view.Menu}.
     */
    private OpenLoginDialogAction(String name) {
        // This class overrides neither equals nor hashCode, so it uses whatever ListAction
        // defines.
        super(name);
    }
}
