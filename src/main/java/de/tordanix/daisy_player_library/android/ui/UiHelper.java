package de.tordanix.daisy_player_library.android.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Small helpers for the library's input fields.
 */
public class UiHelper {

    /**
     * True for the expected IME action, or for an Enter key press, which hardware keyboards send
     * instead of the action.
     */
    public static boolean isDoSomeThingEditorAction(int actionId, int expectedActionId, KeyEvent event) {
        if (actionId == expectedActionId) {
            return true;
        }
        // Only the key-down event counts, so one Enter press, which also sends a key-up, triggers
        // once.
        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    /**
     * Hides the soft keyboard of the fragment's window; a dialog fragment's own window comes first.
     */
    public static void hideKeyboard(Fragment fragment) {
        View view = null;
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
            view = ((DialogFragment) fragment).getDialog().getCurrentFocus();
        } else if (fragment.getActivity() != null) {
            view = fragment.getActivity().getCurrentFocus();
        }
        // With nothing focused, the fragment's root view still gives a window token.
        if (view == null) {
            view = fragment.getView();
        }
        if (view == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Focus is dropped even when no input method manager was returned.
        view.clearFocus();
    }
}
