package de.tordanix.dzb_app.ui.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.tordanix.dzb_app.ui.activity.MainActivityController;

/**
 * Base of all fragments shown in the fragment container of the main activity. Gives them the
 * activity as {@link MainActivityController}.
 */
public abstract class RootFragment extends Fragment {

    protected MainActivityController mainActivityController;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException unless the hosting activity implements
        // MainActivityController. onAttach runs before onCreate, so the field is set for every
        // later callback.
        mainActivityController = (MainActivityController) context;
    }
}
