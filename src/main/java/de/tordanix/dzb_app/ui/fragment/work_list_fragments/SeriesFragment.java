/*
 * Lists the works of one series, using a SeriesQueryRequest created in newInstance and kept across
 * recreation through saved state. Each query goes straight to the loader, page 1 first and later
 * pages by number, and results are never cached. The toolbar menu opens OrderSeriesDialog, which
 * shows a placeholder row, loads the user's order profiles in onStart and then replaces the rows
 * with the non-archived profiles for the catalog's media type. Tapping a profile orders the series
 * with it. A failed load opens the login dialog after a login failure, or an error message
 * otherwise, and then closes the dialog.
 */
package de.tordanix.dzb_app.ui.fragment.work_list_fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.actions.list_actions.OpenLoginDialogAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderSeriesAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Series;
import de.tordanix.dzb_app.server.loader.OrderProfileLoader;
import de.tordanix.dzb_app.server.loader.work_loader.CatalogQueryResult;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SeriesQueryRequest;
import de.tordanix.dzb_app.server.util.ServerUtilities;
import de.tordanix.dzb_app.ui.fragment.WorkListFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Show all {@link de.tordanix.dzb_app.data.work.BookEdition} s or
 * {@link de.tordanix.dzb_app.data.work.MusicEdition} s belonging to one
 * {@link de.tordanix.dzb_app.data.work.Series}.
 *
 */
public class SeriesFragment extends WorkListFragment {

    /**
     * Used for both the arguments bundle and the saved-state bundle, so onCreate can read from
     * either.
     */
    private static final String KEY_REQUEST = "request";

    /**
     * Fixed to one catalog and one series for the fragment's lifetime; nothing here changes it
     * after creation.
     */
    private SeriesQueryRequest request;

    public SeriesFragment() {
    }

    public static SeriesFragment newInstance(Catalog catalog, Series series) {
        SeriesFragment fragment = new SeriesFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_REQUEST, new SeriesQueryRequest(catalog, series));
        fragment.setArguments(args);
        return fragment;
    }

    // Lifecycle-Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments after recreation; both hold the same request type.
        if (savedInstanceState != null) {
            this.request = (SeriesQueryRequest) savedInstanceState.getSerializable(KEY_REQUEST);
        } else {
            this.request = (SeriesQueryRequest) getArguments().getSerializable(KEY_REQUEST);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MainActivity controller
        mainActivityController.configureToolbarTitle(getResources().getString(R.string.seriesFragmentName));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the search screen, this one shows the toolbar divider.
        mainActivityController.configureToolbarDivider(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_REQUEST, this.request);
    }

    // Toolbar-Methods
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_toolbar_series_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Ordering uses the catalog and series of the current request; any other menu item goes to
        // the base class.
        if (item.getItemId() == R.id.menuItemOrderSeries) {
            OrderSeriesDialog.newInstance(request.getCatalog(), request.getSeries())
                    .show(getChildFragmentManager(), "OrderSeriesDialog");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // Dialog for choosing the order profile the series is ordered with
    public static class OrderSeriesDialog extends DialogFragment implements OrderProfileLoader.OrderProfileQueryListener {
        /**
         * Filled from the arguments in onCreateDialog and read later by the success callback to
         * choose the media type and the series to order.
         */
        private Catalog catalog;
        private Series series;
        private OrderProfileLoader orderProfileLoaderInstance;

        public static OrderSeriesDialog newInstance(Catalog catalog, Series series) {
            OrderSeriesDialog dialog = new OrderSeriesDialog();
            Bundle args = new Bundle();
            args.putSerializable("catalog", catalog);
            args.putSerializable("series", series);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Obtained through ViewModelProvider scoped to this dialog, so the same loader, with
            // any pending request, survives a configuration change.
            orderProfileLoaderInstance = new ViewModelProvider(this).get(OrderProfileLoader.class);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            this.catalog = (Catalog) getArguments().getSerializable("catalog");
            this.series = (Series) getArguments().getSerializable("series");

            // The single please-wait item makes the AlertDialog build a ListView, which
            // orderProfileQuerySuccessful later refills with real profiles and its own click
            // handling.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.selectOrderProfileDialogTitle))
                    .setItems(new String[]{ getResources().getString(R.string.messagePleaseWait) }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing -> item clicks are handled once the order profiles are loaded
                        }
                    }).setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing -> handled in onStart
                        }
                    })
                    .create();

            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();

            // getDialog is checked because the loader should only start once a dialog exists to
            // receive the profiles.
            final AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Replacing the button's click listener overrides the AlertDialog default, so
                // dismissal happens only through this handler.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss dialog
                        dialog.dismiss();
                    }
                });

                // Loading starts on each onStart with this dialog as the listener, which gets
                // either the success or the failure callback.
                orderProfileLoaderInstance.calculate(this);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancel pending requests, unless only the configuration changes
            if (!getActivity().isChangingConfigurations()) {
                orderProfileLoaderInstance.cancel();
            }
        }

        @Override
        public void orderProfileQuerySuccessful(LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfilesPerMediaType) {
            AlertDialog dialog = (AlertDialog) getDialog();
            ListView list = dialog.getListView();
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows hold the OrderProfile objects themselves because the adapter below is
                    // built from them.
                    OrderProfile orderProfile = (OrderProfile) parent.getItemAtPosition(position);
                    OrderSeriesAction.create(orderProfile, series).execute();
                    dismiss();
                }
            });

            ArrayList<OrderProfile> orderProfileList = new ArrayList<>();
            // Only the profiles for this catalog's media type are offered, and archive profiles
            // are skipped, so the list may end up empty.
            for (OrderProfile orderProfile : orderProfilesPerMediaType.get(catalog.getMediaType())) {
                if (!orderProfile.isArchive()) {
                    orderProfileList.add(orderProfile);
                }
            }

            // ArrayAdapter with simple_list_item_1 labels each row with the profile's toString
            // value.
            list.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, orderProfileList));
        }

        @Override
        public void orderProfileQueryFailed(int responseCode) {
            // Error
            if (responseCode == ServerUtilities.RC_LOGIN_FAILED) {
                OpenLoginDialogAction.create().execute();
            } else {
                MessageDialogAction.create(ServerUtilities.getErrorMessageForReturnCode(responseCode)).execute();
            }
            dismiss();
        }
    }

    @Override
    public void executeCatalogQueryRequest() {
        // No cache lookup here: every request goes to the loader, starting with page 1.
        workLoaderInstance.calculate(this, this.request, 1);
    }

    @Override
    public void executeMoreResultsCatalogQueryRequest(int pageNumber) {
        workLoaderInstance.calculate(this, this.request, pageNumber);
    }

    @Override
    public void cacheResults(CatalogQueryResult catalogQueryResult) {
        // Results of this fragment are not cached
    }

    @Override
    public void showResults(CatalogQueryResult catalogQueryResult) {
        super.showResults(catalogQueryResult);

        // Heading has two lines: the result count in plural form, then the series name after the
        // series label.
        ArrayList<String> explanationParts = new ArrayList<>();
        explanationParts.add(getResources().getQuantityString(R.plurals.result,
                catalogQueryResult.getOverallNumberOfResults(),
                catalogQueryResult.getOverallNumberOfResults()));
        explanationParts.add(String.format("%1$s: %2$s",
                getResources().getString(R.string.labelSeries), request.getSeries().getName()));

        // Polite live region and focus event let screen readers announce the summary and move
        // accessibility focus to it, as on the search screen.
        ViewCompat.setAccessibilityLiveRegion(this.labelHeading,
                ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        this.labelHeading.setText(TextUtils.join("\n", explanationParts));

        this.labelHeading.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
