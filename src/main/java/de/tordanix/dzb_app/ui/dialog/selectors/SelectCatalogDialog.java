package de.tordanix.dzb_app.ui.dialog.selectors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.Catalog;

import java.util.ArrayList;

/**
 * A dialog window for selecting the catalog. The chosen catalog is posted as a fragment result
 * under REQUEST_NEW_CATALOG.
 */
public class SelectCatalogDialog extends DialogFragment {

    public static final String REQUEST_NEW_CATALOG = "requestNewCatalog";
    public static final String EXTRA_CATALOG = "catalog";

    /**
     * @param selectedCatalog The catalog to check in the list of catalogs.
     * @return A new instance of this class.
     */
    public static SelectCatalogDialog newInstance(Catalog selectedCatalog) {
        SelectCatalogDialog fragment = new SelectCatalogDialog();
        Bundle args = new Bundle();
        // This key is used only inside this class, between newInstance and onCreateDialog.
        args.putSerializable("selectedCatalog", selectedCatalog);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Catalog selectedCatalog = (Catalog) getArguments().getSerializable("selectedCatalog");

        // Indexes of catalogList, catalogNames and "which" in the click handler all refer to the
        // same catalog.
        final ArrayList<Catalog> catalogList = Catalog.getCatalogList();

        String[] catalogNames = new String[catalogList.size()];
        for (int i = 0; i < catalogList.size(); i++) {
            catalogNames[i] = catalogList.get(i).getName();
        }

        // Catalogs compare by media type, so -1 (nothing checked) only for a catalog not in the list.
        int checkedItem = catalogList.indexOf(selectedCatalog);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.selectCatalogDialogTitle))
                .setSingleChoiceItems(catalogNames, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle result = new Bundle();
                        result.putSerializable(EXTRA_CATALOG, catalogList.get(which));
                        // Posted to the parent fragment manager, so the listener for
                        // REQUEST_NEW_CATALOG must be registered there.
                        getParentFragmentManager().setFragmentResult(REQUEST_NEW_CATALOG, result);
                        dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    // Cancel posts no result; the AlertDialog closes itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }
}
