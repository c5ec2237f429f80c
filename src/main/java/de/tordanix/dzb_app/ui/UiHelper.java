package de.tordanix.dzb_app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Small helpers for the views of the app.
 */
public class UiHelper {

    /**
     * True if the editor action is the expected one, or if the enter key was pressed down on a
     * hardware keyboard.
     */
    public static boolean isDoSomeThingEditorAction(int actionId, int expectedActionId, KeyEvent event) {
        if (actionId == expectedActionId) {
            return true;
        }

        // Only the key-down event counts, so one Enter press triggers once and not again on
        // key-up.
        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    /**
     * Hides the soft keyboard of the fragment's window (the dialog's window for a dialog fragment).
     */
    public static void hideKeyboard(Fragment fragment) {
        Context context = fragment.getContext();

        // A detached fragment has no context, so there is nothing to hide.
        if (context == null) {
            return;
        }

        View view = null;

        if (fragment instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();

            if (dialog != null && dialog.getWindow() != null) {
                // Any view of the dialog's window gives its token. The decor view exists even when
                // nothing is focused.
                view = dialog.getWindow().getDecorView();
            }
        }

        if (view == null) {
            view = fragment.getView();
        }

        // Last fallback: the activity's decor view, for a fragment without a view.
        if (view == null && fragment.getActivity() != null) {
            view = fragment.getActivity().getWindow().getDecorView();
        }

        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is left where it is. Only the soft keyboard is hidden.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the text underlined like a link.
     */
    public static SpannableString urlStyle(String text) {
        SpannableString spannableString = new SpannableString(text);
        // text must not be null. EXCLUSIVE_EXCLUSIVE keeps text added at either edge from being
        // underlined.
        spannableString.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Returns an accessibility delegate that makes screen readers announce the view as a button.
     */
    public static AccessibilityDelegateCompat getAccessibilityDelegateViewClassButton() {
        return new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Only the reported class name changes, so screen readers announce a button while
                // the view behaves as before.
                info.setClassName(Button.class.getName());
            }
        };
    }
}
