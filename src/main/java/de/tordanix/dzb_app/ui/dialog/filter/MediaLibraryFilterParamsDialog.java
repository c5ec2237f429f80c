package de.tordanix.dzb_app.ui.dialog.filter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;

/**
 * Dialog for editing the filter and sort parameters for media library requests.
 */
public class MediaLibraryFilterParamsDialog extends DialogFragment {

    /** Fragment result to notify about changed search parameters */
    public final static String REQUEST_PARAMS_CHANGED = "requestParamsChanged";
    /** Fragment result extra for sending the edited {@link MediaLibraryQueryRequest} as search parameters */
    public final static String EXTRA_MEDIA_LIBRARY_QUERY_REQUEST = "mediaLibraryQueryRequest";

    /** Bundle key for restoring the running {@link MediaLibraryQueryRequest} */
    private static final String KEY_REQUEST = "request";

    /** The running {@link MediaLibraryQueryRequest} */
    private MediaLibraryQueryRequest request;

    /** The {@link SearchCategory} spinner */
    private Spinner spinnerSearchCategory;
    /** The {@link SortMethod} spinner */
    private Spinner spinnerSortMethod;

    /**
     * Creates the dialog for editing a copy of the given request. The request travels as a
     * serializable argument, so it survives recreation of the fragment.
     */
    public static MediaLibraryFilterParamsDialog newInstance(MediaLibraryQueryRequest request) {
        MediaLibraryFilterParamsDialog dialog = new MediaLibraryFilterParamsDialog();

        // Supply a copy of the request as an argument (the bundle keeps the object itself)
        MediaLibraryQueryRequest copy = new MediaLibraryQueryRequest(request.getOrderProfile());
        copy.setSortMethod(request.getSortMethod());
        copy.setSearchCategory(request.getSearchCategory());
        Bundle args = new Bundle();
        args.putSerializable(KEY_REQUEST, copy);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The request comes from the saved state when present, else from the arguments. So edits made
     * before a configuration change are kept, and are not reset to the values first passed in.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Initialize the request (either from saved state or from arguments)
        request = (savedInstanceState != null)
                ? (MediaLibraryQueryRequest) savedInstanceState.getSerializable(KEY_REQUEST)
                : (MediaLibraryQueryRequest) getArguments().getSerializable(KEY_REQUEST);

        // Inflate the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_filter_and_sorting_media_library, null);

        // Setup the filter spinner
        spinnerSearchCategory = root.findViewById(R.id.spinnerSearchCategory);
        // This listener also fires when updateUi() sets a selection programmatically. The equality
        // check then avoids a redundant setter call for the value already in the request.
        spinnerSearchCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SearchCategory selected = (SearchCategory) parent.getItemAtPosition(position);
                if (request.getSearchCategory() != selected)
                    request.setSearchCategory(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Setup the sort spinner
        spinnerSortMethod = root.findViewById(R.id.spinnerSortMethod);
        // Same as the category listener: it fires on programmatic selection as well, and it writes
        // to the request only when the value really changed.
        spinnerSortMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SortMethod selected = (SortMethod) parent.getItemAtPosition(position);
                if (request.getSortMethod() != selected)
                    request.setSortMethod(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        // Create and return the dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.filterAndSortingDialogTitle))
                .setView(root)
                // Ok button (the listener will be overridden in onStart())
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                    // Empty listeners still create the buttons. onStart() replaces them with View
                    // listeners, so a click does not dismiss the dialog automatically. This lets
                    // Reset keep the dialog open.
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                // Defaults button (the listener will be overridden in onStart())
                .setNeutralButton(getResources().getString(R.string.dialogReset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                // Cancel button (the listener will be overridden in onStart())
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create();
    }

    /**
     * The buttons exist only after the AlertDialog has been shown. For that reason the real
     * listeners are attached here and not in onCreateDialog().
     */
    @Override
    public void onStart() {
        // Setup the action listeners which need the dialog reference
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Ok button
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Changed filters invalidate the old scroll position. The list position is therefore
            // set to 0 before the request is sent back under REQUEST_PARAMS_CHANGED.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Go to the first item
                    request.setListPosition(0);

                    // Pass the request back to the fragment manager
                    Bundle result = new Bundle();
                    result.putSerializable(EXTRA_MEDIA_LIBRARY_QUERY_REQUEST, request);
                    getParentFragmentManager().setFragmentResult(REQUEST_PARAMS_CHANGED, result);
                    dialog.dismiss();
                }
            });

            // Reset button
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Reset edits the request in place and refreshes the spinners. It does not dismiss, so
            // the user can still confirm or cancel.
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset the request parameters
                    request.resetToDefaults();

                    // Update the UI (the dialog continues running)
                    updateUi();
                }
            });

            // Cancel button
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Cancel sends no fragment result, so the caller keeps its previous request. The
            // edited copy is discarded.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close the dialog without returning the request
                    dialog.dismiss();
                }
            });

            // Update the UI from the current request
            updateUi();
        }
    }

    /**
     * Stores the edited request so that onCreateDialog() can restore it in preference to the
     * original argument.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the running request
        outState.putSerializable(KEY_REQUEST, request);
    }

    /**
     * Updates the UI from the current {@link #request}
     */
    private void updateUi() {
        // Setup the search category spinner
        ArrayAdapter<SearchCategory> adapterSearchCategories = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_list_item_1, request.getOrderProfile().getSearchCategoryList());
        adapterSearchCategories.setDropDownViewResource(R.layout.layout_single_text_view_checkbox);
        // The adapters are rebuilt from the order profile every time. The available categories and
        // sort methods can therefore follow the profile of the current request.
        spinnerSearchCategory.setAdapter(adapterSearchCategories);

        // Select the matching search category
        int positionSearchCategory = request.getOrderProfile().getSearchCategoryList().indexOf(request.getSearchCategory());
        // If the current category is not in the profile list, indexOf returns -1 and this
        // selection has no valid target.
        spinnerSearchCategory.setSelection(positionSearchCategory);

        // Setup the sort method spinner
        ArrayAdapter<SortMethod> adapterSortMethods = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_list_item_1, request.getOrderProfile().getSortMethodList());
        adapterSortMethods.setDropDownViewResource(R.layout.layout_single_text_view_checkbox);
        spinnerSortMethod.setAdapter(adapterSortMethods);

        // Select the matching sort method
        int positionSortMethod = request.getOrderProfile().getSortMethodList().indexOf(request.getSortMethod());
        // Setting the selection triggers the sort listener, which keeps the request and the
        // spinner in step.
        spinnerSortMethod.setSelection(positionSortMethod);
    }
}
