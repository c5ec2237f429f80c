/*
 * Starts MainActivity with two kinds of stored settings and checks which help dialog it opens by
 * itself. On a fresh start the build flag decides on the user manual and no what's-new dialog
 * appears. A stored what's-new version one below the build's shows that dialog, which its positive
 * button removes. Both tests also check the settings written during the start, and closeApp tears
 * down the controller that each test creates.
 */
package de.tordanix.dzb_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.util.SettingsManager;

/**
 * Job 14: the help dialogs MainActivity shows by itself, the user manual on the first start and
 * what's new after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpDialogsTest {

    /**
     * Set by startApp; closeApp uses it after every test, so each test must start the app.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    @Test
    public void firstStartShowsTheUserManualIfTheBuildAsksForItAndNoWhatsNew() throws Exception {
        FragmentManager dialogs = startApp();

        // this build (WELCOME_DIALOG_ON_FIRST_START) decides on the welcome
        DialogFragment userManual = (DialogFragment) dialogs.findFragmentByTag("UserManualDialog");
        // Checks both cases: the manual is present exactly when the build flag is true.
        assertEquals(BuildConfig.WELCOME_DIALOG_ON_FIRST_START, userManual != null);
        if (userManual != null) {
            // The manual cannot be dismissed by the back key or a touch outside it.
            assertFalse(userManual.isCancelable());
        }
        // a new user is not told what is new
        assertNull(dialogs.findFragmentByTag("WhatsNewDialog"));
        SettingsManager settings = SettingsManager.getInstance();
        // The start stores that the first start is over and marks the build's what's-new version
        // as seen.
        assertFalse(settings.getFirstStart());
        assertEquals((int) BuildConfig.WHATS_NEW_DIALOG_VERSION, settings.getWhatsNewDialogVersion());
    }

    @Test
    public void firstStartAfterAnUpdateShowsWhatsNewOnce() throws Exception {
        // what an earlier version left behind
        SettingsManager settings = SettingsManager.getInstance();
        settings.setFirstStart(false);
        // A stored version one below the build's version counts as an update.
        settings.setWhatsNewDialogVersion(BuildConfig.WHATS_NEW_DIALOG_VERSION - 1);

        FragmentManager dialogs = startApp();

        assertNull(dialogs.findFragmentByTag("UserManualDialog"));
        AlertDialog whatsNew = (AlertDialog) ((DialogFragment) dialogs.findFragmentByTag("WhatsNewDialog")).getDialog();
        assertTrue(whatsNew.isShowing());
        assertTrue(showsText(whatsNew.getWindow().getDecorView(), "Was ist neu?"));
        assertTrue(showsText(whatsNew.getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.labelWhatsNewInVersion2Part0)));
        // The version is already stored while the dialog is showing, before the user confirms it.
        assertEquals((int) BuildConfig.WHATS_NEW_DIALOG_VERSION, settings.getWhatsNewDialogVersion());

        whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertNull(dialogs.findFragmentByTag("WhatsNewDialog"));
    }

    private FragmentManager startApp() throws Exception {
        controller = Host.startApp();
        return controller.get().getSupportFragmentManager();
    }

    /**
     * Depth-first search for a TextView with exactly this text; a match that is not shown gives
     * false for that branch, and the loop goes on with the remaining children.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
