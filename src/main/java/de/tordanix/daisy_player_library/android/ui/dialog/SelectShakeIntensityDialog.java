/*
 * Shows a single-choice AlertDialog that lists every ShakeIntensity in enum order under its
 * localized name, with the current value preselected from the fragment arguments. Tapping an entry
 * posts the result and closes the dialog; Cancel closes it without a result. A caller must
 * register a result listener for "selectShakeIntensity" on the fragment manager that shows the
 * dialog, or the choice is not received.
 */
package de.tordanix.daisy_player_library.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.tordanix.daisy_player_library.android.R;
import de.tordanix.daisy_player_library.android.data.ShakeIntensity;

/**
 * Lets the user pick a {@link ShakeIntensity}. The choice is handed to the parent fragment
 * manager as the fragment result "selectShakeIntensity", under the key "shakeIntensity"; the
 * listener stores it.
 */
public class SelectShakeIntensityDialog extends DialogFragment {

    public static SelectShakeIntensityDialog newInstance(ShakeIntensity selectedIntensity) {
        SelectShakeIntensityDialog frag = new SelectShakeIntensityDialog();
        Bundle args = new Bundle();

        // Kept in the arguments rather than a field, so the preselection survives when the
        // fragment is recreated.
        args.putSerializable("selectedShakeIntensity", selectedIntensity);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ShakeIntensity[] intensities = ShakeIntensity.values();
        String[] intensityNames = new String[intensities.length];
        ShakeIntensity selectedIntensity = (ShakeIntensity) getArguments().getSerializable("selectedShakeIntensity");

        // -1 leaves every entry unchecked, for example when the argument is null.
        int selectedIndex = -1;
        for (int i = 0; i < intensities.length; i++) {
            // The names are built in the same order as intensities, so the clicked index which
            // maps straight back to intensities[which].
            intensityNames[i] = getResources().getString(intensities[i].nameResId);
            if (intensities[i] == selectedIntensity) {
                selectedIndex = i;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.selectShakeIntensityDialogTitle))
                .setSingleChoiceItems(intensityNames, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle result = new Bundle();
                        result.putSerializable("shakeIntensity", intensities[which]);
                        // The result goes to the parent fragment manager, the one that hosts this
                        // dialog, so a listener registered anywhere else does not fire.
                        getParentFragmentManager().setFragmentResult("selectShakeIntensity", result);
                        dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses without posting a result, so the stored intensity stays
                        // unchanged.
                        dismiss();
                    }
                })
                .create();
    }
}
