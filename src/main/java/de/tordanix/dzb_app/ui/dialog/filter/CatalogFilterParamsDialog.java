/*
 * Lets the user edit a catalog search request: search category, sort method, genre and lend date
 * range, publication year range, plus, depending on the catalog's media type, a download flag, run
 * time, volume count and Braille fonts. newInstance packs a copy of the request into the fragment
 * arguments, and onCreateDialog restores it, preferring saved state, then builds the views and
 * wires each control to write into mRequest or its advanced params mParams. Bounds are picked in
 * child dialogs whose answers come back through onFragmentResult, which stores each value and
 * redraws only the affected buttons. onStart puts the real button handlers in place and calls
 * updateUi to show the current state. OK hands mRequest to the host as a fragment result, Reset
 * restores defaults in place, and Cancel just closes.
 */
package de.tordanix.dzb_app.ui.dialog.filter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.work.Genre;
import de.tordanix.dzb_app.data.work.works.books.Braille;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.SearchQueryRequest;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.search_query_request_params.AdvancedCatalogQueryParams;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectDateDialog;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectGenreDialog;
import de.tordanix.dzb_app.ui.dialog.selectors.SelectIntegerDialog;
import de.tordanix.dzb_app.util.Helpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A dialog which is used to filter and sort a search result.
 */
public class CatalogFilterParamsDialog extends DialogFragment implements FragmentResultListener {

    /*
     * ------------------------------------------
     * PUBLIC FIELDS
     * ------------------------------------------
     */

    /**
     * The tag to access the extras of the fragment result set by this dialog.
     */
    public static final String EXTRA_SEARCH_QUERY_REQUEST = "searchQueryRequest";

    /**
     * The key to access the fragment result set by this dialog.
     */
    public static final String REQUEST_PARAMS_CHANGED = "requestParamsChanged";

    /*
     * ------------------------------------------
     * PRIVATE FIELDS
     * ------------------------------------------
     */

    /**
     * The key to store the search query request.
     */
    private static final String KEY_REQUEST = "request";

    /**
     * An enum representing the state of the lend date interval.
     */
    private enum LendDateInterval {
        /**
         * No restrictions: neither a minimal nor a maximal lend date is set.
         */
        NO_RESTRICTIONS,

        /**
         * Filter by one month: the minimal lend date is midnight one month ago and no maximal lend date is set.
         */
        ONE_MONTH,

        /**
         * Filter by six months: the minimal lend date is midnight six months ago and no maximal lend date is set.
         */
        SIX_MONTHS,

        /**
         * Filter by one year: the minimal lend date is midnight twelve months ago and no maximal lend date is set.
         */
        TWELVE_MONTHS
    }

    /**
     * The search query request object.
     */
    private SearchQueryRequest mRequest;

    /**
     * A short-cut for the advanced search query request params.
     */
    private AdvancedCatalogQueryParams mParams;

    /**
     * The spinner which lists all possible search categories.
     */
    private Spinner mSpinnerSearchCategory;

    /**
     * The spinner which lists all possible sort methods.
     */
    private Spinner mSpinnerSortMethod;

    /**
     * The clickable button to select the genre.
     */
    private Button mButtonSelectGenre;

    /**
     * The radio group for the lend date shortcuts.
     */
    private RadioGroup mRadioLendDateShortcuts;

    /**
     * The clickable button to select the minimal lend date.
     */
    private Button mButtonMinLendDate;

    /**
     * The clickable button to select the maximal lend date.
     */
    private Button mButtonMaxLendDate;

    /**
     * The clickable button to select the minimal publication year.
     */
    private Button mButtonMinPublicationYear;

    /**
     * The clickable button to select the maximal publication year.
     */
    private Button mButtonMaxPublicationYear;

    /**
     * The clickable button to select the minimal run time.
     */
    private Button mButtonMinRunTime;

    /**
     * The clickable button to select the maximal run time.
     */
    private Button mButtonMaxRunTime;

    /**
     * The clickable button to select the minimal number of volumes.
     */
    private Button mButtonMinNumberOfVolumes;

    /**
     * The clickable button to select the maximal number of volumes.
     */
    private Button mButtonMaxNumberOfVolumes;

    /*
     * ------------------------------------------
     * INITIALIZATION
     * ------------------------------------------
     */

    /**
     * Returns a new dialog object. This method should only be used. The constructor method should be called with no
     * arguments.
     *
     * @param request The search query request object to display on the GUI.
     * @return The newly created dialog object.
     */
    public static CatalogFilterParamsDialog newInstance(SearchQueryRequest request) {
        // The dialog edits a copy of the caller's request (the bundle keeps the object itself), so
        // Cancel leaves the caller's request as it was. The copy always carries advanced params;
        // onCreateDialog relies on this when it reads mParams without a null check.
        SearchQueryRequest copy = new SearchQueryRequest(request.getCatalog());
        // The plain fields are copied one by one onto a new request built for the same catalog.
        copy.setGenre(request.getGenre());
        copy.setSortMethod(request.getSortMethod());
        copy.setSearchCategory(request.getSearchCategory());
        copy.setSearchTerm(request.getSearchTerm());
        copy.setListPosition(request.getListPosition());
        // A fresh params object is used even when the source request has none, so the copy always
        // has advanced params to edit.
        AdvancedCatalogQueryParams params = AdvancedCatalogQueryParams.create();
        // Without source params the fresh object keeps whatever create() gives it; with them,
        // every bound, the download flag and the font list are carried over.
        if (request.hasAdvancedParams()) {
            AdvancedCatalogQueryParams given = request.getAdvancedParams();
            params.setMinLendDate(given.getMinLendDate());
            params.setMaxLendDate(given.getMaxLendDate());
            params.setMinPublicationYear(given.getMinPublicationYear());
            params.setMaxPublicationYear(given.getMaxPublicationYear());
            params.setMinRunTime(given.getMinRunTime());
            params.setMaxRunTime(given.getMaxRunTime());
            params.setMinNumberOfVolumes(given.getMinNumberOfVolumes());
            params.setMaxNumberOfVolumes(given.getMaxNumberOfVolumes());
            params.setMustBeDownloadable(given.getMustBeDownloadable());
            // The font list is wrapped in a new ArrayList, so ticking fonts in this dialog changes
            // this list and not the one held by the caller's params.
            params.setBrailleFontList(new ArrayList<>(given.getBrailleFontList()));
        }
        copy.setAdvancedParams(params);

        // The fragment is built with the no-argument constructor and gets its data only through
        // its arguments, which the framework keeps when it recreates the fragment.
        CatalogFilterParamsDialog ret = new CatalogFilterParamsDialog();

        Bundle args = new Bundle();
        // Read back in onCreateDialog whenever there is no saved state.
        args.putSerializable(KEY_REQUEST, copy);
        ret.setArguments(args);

        return ret;
    }

    /*
     * ------------------------------------------
     * LIFECYCLE
     * ------------------------------------------
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The genre, date and integer pickers are shown on the child fragment manager, so their
        // answers are listened for there. With this fragment as lifecycle owner, a result is
        // delivered to onFragmentResult once the fragment is started, and the registration is
        // dropped when it is destroyed.
        getChildFragmentManager().setFragmentResultListener("requestNewGenre", this, this);
        getChildFragmentManager().setFragmentResultListener("requestNewDate", this, this);
        getChildFragmentManager().setFragmentResultListener("requestNewInteger", this, this);
    }

    /*
     * ------------------------------------------
     * INTERACTION
     * ------------------------------------------
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // Each key stands for one picker type, and an unknown key changes nothing. The genre is
        // written straight into the request as received and only the genre button is redrawn.
        if (requestKey.equals("requestNewGenre")) {
            mRequest.setGenre((Genre) result.getSerializable("genre"));
            updateGenreButton();
        } else if (requestKey.equals("requestNewDate")) {
            // All date pickers answer under one key, so the token sent back says which bound the
            // date belongs to.
            SelectDateDialog.Token dateToken
                = (SelectDateDialog.Token) result.getSerializable("token");
            Date selectedDate = (Date) result.getSerializable("date");
            // A result without its token or its value is ignored, leaving the params and the UI
            // unchanged.
            if ((dateToken != null) && (selectedDate != null)) {
                switch (dateToken) {
                    // Changing a single bound can make the dates match or stop matching a
                    // shortcut, so the whole lend date section is redrawn, radio group included.
                    case MIN_LEND_DATE:
                        mParams.setMinLendDate(selectedDate);
                        updateLendDateIntervalUI();
                        break;
                    case MAX_LEND_DATE:
                        mParams.setMaxLendDate(selectedDate);
                        updateLendDateIntervalUI();
                        break;
                    default:
                        // Do nothing.
                        break;
                }
            }
        } else if (requestKey.equals("requestNewInteger")) {
            // As with dates, the token picks which of the six integer bounds is set. Each case
            // redraws only the pair of buttons that bound belongs to.
            SelectIntegerDialog.Token integerToken
                = (SelectIntegerDialog.Token) result.getSerializable("token");
            Integer selectedInteger = (Integer) result.getSerializable("integer");
            if ((integerToken != null) && (selectedInteger != null)) {
                switch (integerToken) {
                    case MIN_PUBLICATION_YEAR:
                        mParams.setMinPublicationYear(selectedInteger);
                        updatePublicationYearUI();
                        break;
                    case MAX_PUBLICATION_YEAR:
                        mParams.setMaxPublicationYear(selectedInteger);
                        updatePublicationYearUI();
                        break;
                    case MIN_RUN_TIME:
                        mParams.setMinRunTime(selectedInteger);
                        updateRunTimeUI();
                        break;
                    case MAX_RUN_TIME:
                        mParams.setMaxRunTime(selectedInteger);
                        updateRunTimeUI();
                        break;
                    case MIN_NUMBER_OF_VOLUMES:
                        mParams.setMinNumberOfVolumes(selectedInteger);
                        updateNumberOfVolumesUI();
                        break;
                    case MAX_NUMBER_OF_VOLUMES:
                        mParams.setMaxNumberOfVolumes(selectedInteger);
                        updateNumberOfVolumesUI();
                        break;
                    default:
                        // Do nothing.
                        break;
                }
            }
        }
    }

    /*
     * ------------------------------------------
     * DIALOG
     * ------------------------------------------
     */

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Saved state holds the user's edits so far and wins over the arguments, which still hold
        // the request as it was when the dialog opened.
        if (savedInstanceState != null) {
            mRequest = (SearchQueryRequest) savedInstanceState.getSerializable(KEY_REQUEST);
        } else {
            mRequest = (SearchQueryRequest) getArguments().getSerializable(KEY_REQUEST);
        }
        // From here on, filter edits are written through mParams while OK sends mRequest.
        // newInstance guarantees params are present, and the Reset handler keeps the two tied by
        // setting its new params object into the request.
        mParams = mRequest.getAdvancedParams();

        // No parent is passed because the AlertDialog attaches this view itself through setView.
        @SuppressLint("InflateParams") View dialogContent
            = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_and_sorting_catalog, null);

        mSpinnerSearchCategory = dialogContent.findViewById(R.id.spinnerSearchCategory);
        // The listener can also fire for selections made by updateUi when it sets the adapter and
        // position. The comparison keeps such calls from writing the same value back.
        mSpinnerSearchCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The adapter set in updateUi holds SearchCategory items from the catalog, so the
                // item at the position is cast to that type.
                SearchCategory item = (SearchCategory) parentView.getItemAtPosition(position);
                if (mRequest.getSearchCategory() != item) {
                    mRequest.setSearchCategory(item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        mSpinnerSortMethod = dialogContent.findViewById(R.id.spinnerSortMethod);
        // Same pattern as the category spinner, with the catalog's sort methods as items.
        mSpinnerSortMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SortMethod item = (SortMethod) parentView.getItemAtPosition(position);
                if (mRequest.getSortMethod() != item) {
                    mRequest.setSortMethod(item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        mButtonSelectGenre = dialogContent.findViewById(R.id.buttonSelectGenre);
        mButtonSelectGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts at the current genre, and its answer is expected under
                // requestNewGenre, handled in onFragmentResult.
                SelectGenreDialog
                    .newInstance(mRequest.getCatalog(), mRequest.getGenre(), false)
                    .show(getChildFragmentManager(), "SelectGenreDialog");
            }
        });

        CheckBox checkBoxMustBeDownloadable = dialogContent.findViewById(R.id.checkBoxMustBeDownloadable);
        // The download filter is offered only for Braille and e-book catalogs. For any other media
        // type the box is hidden, no listener is attached, and the stored flag is left as it is.
        switch (mRequest.getCatalog().getMediaType()) {
            case BRAILLE:
            case EBOOK:
                checkBoxMustBeDownloadable.setChecked(mParams.getMustBeDownloadable());
                checkBoxMustBeDownloadable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox checkBox = (CheckBox) view;
                        // A CheckBox toggles before its click listener runs, so isChecked already
                        // gives the new state.
                        mParams.setMustBeDownloadable(checkBox.isChecked());
                    }
                });
                checkBoxMustBeDownloadable.setVisibility(View.VISIBLE);
                break;
            default:
                checkBoxMustBeDownloadable.setVisibility(View.GONE);
                break;
        }

        TextView headingLendDate = dialogContent.findViewById(R.id.headingLendDate);
        // The heading texts are set in code from string resources.
        headingLendDate.setText(getResources().getString(R.string.headingLendDate));

        mRadioLendDateShortcuts = dialogContent.findViewById(R.id.radioLendDateShortcuts);
        mRadioLendDateShortcuts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck() first reports the button it unchecks: no shortcut was chosen then.
                RadioButton checkedButton = group.findViewById(checkedId);
                if (checkedButton == null || !checkedButton.isChecked()) {
                    return;
                }
                // Each branch writes a shortcut only when the params do not already match it, so a
                // check made by updateLendDateIntervalUI does not rewrite the dates. Example: with
                // the min lend date equal to Helpers.getMidnightSixMonthsBefore() and no max,
                // updateLendDateIntervalUI checks buttonLend6M, and this listener sees SIX_MONTHS
                // and returns without a change.
                if (checkedId == R.id.buttonLendAll) {
                    LendDateInterval oldLendDateInterval = calculateLendDateInterval(mParams);
                    if (oldLendDateInterval != LendDateInterval.NO_RESTRICTIONS) {
                        // Clearing both bounds is the only state that calculateLendDateInterval
                        // reports as NO_RESTRICTIONS.
                        mParams.setMinLendDate(null);
                        mParams.setMaxLendDate(null);
                        updateLendDateIntervalUI();
                    }
                } else if (checkedId == R.id.buttonLend1M) {
                    LendDateInterval oldLendDateInterval = calculateLendDateInterval(mParams);
                    if (oldLendDateInterval != LendDateInterval.ONE_MONTH) {
                        // Every shortcut sets only a lower bound and clears any upper bound, which
                        // is the exact shape calculateLendDateInterval recognizes.
                        mParams.setMinLendDate(Helpers.getMidnightOneMonthBefore());
                        mParams.setMaxLendDate(null);
                        updateLendDateIntervalUI();
                    }
                } else if (checkedId == R.id.buttonLend6M) {
                    LendDateInterval oldLendDateInterval = calculateLendDateInterval(mParams);
                    if (oldLendDateInterval != LendDateInterval.SIX_MONTHS) {
                        mParams.setMinLendDate(Helpers.getMidnightSixMonthsBefore());
                        mParams.setMaxLendDate(null);
                        updateLendDateIntervalUI();
                    }
                } else if (checkedId == R.id.buttonLend1J) {
                    LendDateInterval oldLendDateInterval = calculateLendDateInterval(mParams);
                    if (oldLendDateInterval != LendDateInterval.TWELVE_MONTHS) {
                        mParams.setMinLendDate(Helpers.getMidnightTwelveMonthsBefore());
                        mParams.setMaxLendDate(null);
                        updateLendDateIntervalUI();
                    }
                }
            }
        });

        // Both lend date pickers share one fragment tag. The token passed in tells
        // onFragmentResult which bound the answer is for, and the current value, which may be
        // null, is the picker's starting point.
        mButtonMinLendDate = dialogContent.findViewById(R.id.buttonMinLendDate);
        mButtonMinLendDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectDateDialog
                    .newInstance(SelectDateDialog.Token.MIN_LEND_DATE, mParams.getMinLendDate())
                    .show(getChildFragmentManager(), "SelectDateDialog");
            }
        });

        mButtonMaxLendDate = dialogContent.findViewById(R.id.buttonMaxLendDate);
        mButtonMaxLendDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectDateDialog
                    .newInstance(SelectDateDialog.Token.MAX_LEND_DATE, mParams.getMaxLendDate())
                    .show(getChildFragmentManager(), "SelectDateDialog");
            }
        });

        TextView headingPublicationYear = dialogContent.findViewById(R.id.headingPublicationYear);
        headingPublicationYear.setText(getResources().getString(R.string.headingPublicationYear));

        // The publication year bounds use the integer picker with their own tokens and pass the
        // current bound as the starting value.
        mButtonMinPublicationYear = dialogContent.findViewById(R.id.buttonMinPublicationYear);
        mButtonMinPublicationYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectIntegerDialog
                    .newInstance(SelectIntegerDialog.Token.MIN_PUBLICATION_YEAR, mParams.getMinPublicationYear())
                    .show(getChildFragmentManager(), "SelectIntegerDialog");
            }
        });

        mButtonMaxPublicationYear = dialogContent.findViewById(R.id.buttonMaxPublicationYear);
        mButtonMaxPublicationYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectIntegerDialog
                    .newInstance(SelectIntegerDialog.Token.MAX_PUBLICATION_YEAR, mParams.getMaxPublicationYear())
                    .show(getChildFragmentManager(), "SelectIntegerDialog");
            }
        });

        // Run time is offered only for audio book and video catalogs. For other types the layout
        // is hidden and the two run time button fields are not assigned, which updateRunTimeUI
        // checks for.
        LinearLayout layoutRunTime = dialogContent.findViewById(R.id.layoutRunTime);
        switch (mRequest.getCatalog().getMediaType()) {
            case AUDIO_BOOK:
            case VIDEO:
                TextView headingRunTime = dialogContent.findViewById(R.id.headingRunTime);
                headingRunTime.setText(getResources().getString(R.string.headingRunTime));

                mButtonMinRunTime = dialogContent.findViewById(R.id.buttonMinRunTime);
                mButtonMinRunTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelectIntegerDialog
                            .newInstance(SelectIntegerDialog.Token.MIN_RUN_TIME, mParams.getMinRunTime())
                            .show(getChildFragmentManager(), "SelectIntegerDialog");
                    }
                });

                mButtonMaxRunTime = dialogContent.findViewById(R.id.buttonMaxRunTime);
                mButtonMaxRunTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelectIntegerDialog
                            .newInstance(SelectIntegerDialog.Token.MAX_RUN_TIME, mParams.getMaxRunTime())
                            .show(getChildFragmentManager(), "SelectIntegerDialog");
                    }
                });
                layoutRunTime.setVisibility(View.VISIBLE);
                break;
            default:
                layoutRunTime.setVisibility(View.GONE);
                break;
        }

        // Volume counts are offered only for Braille catalogs. Otherwise the section is hidden and
        // its button fields stay unassigned, which updateNumberOfVolumesUI checks for.
        LinearLayout layoutNumberOfVolumes = dialogContent.findViewById(R.id.layoutNumberOfVolumes);
        switch (mRequest.getCatalog().getMediaType()) {
            case BRAILLE:
                TextView headingNumberOfVolumes = dialogContent.findViewById(R.id.headingNumberOfVolumes);
                headingNumberOfVolumes.setText(getResources().getString(R.string.headingNumberOfVolumes));

                mButtonMinNumberOfVolumes = dialogContent.findViewById(R.id.buttonMinNumberOfVolumes);
                mButtonMinNumberOfVolumes.setVisibility(View.VISIBLE);
                mButtonMinNumberOfVolumes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelectIntegerDialog
                            .newInstance(SelectIntegerDialog.Token.MIN_NUMBER_OF_VOLUMES, mParams.getMinNumberOfVolumes())
                            .show(getChildFragmentManager(), "SelectIntegerDialog");
                    }
                });

                mButtonMaxNumberOfVolumes = dialogContent.findViewById(R.id.buttonMaxNumberOfVolumes);
                mButtonMaxNumberOfVolumes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelectIntegerDialog
                            .newInstance(SelectIntegerDialog.Token.MAX_NUMBER_OF_VOLUMES, mParams.getMaxNumberOfVolumes())
                            .show(getChildFragmentManager(), "SelectIntegerDialog");
                    }
                });

                layoutNumberOfVolumes.setVisibility(View.VISIBLE);
                break;
            default:
                layoutNumberOfVolumes.setVisibility(View.GONE);
                break;
        }

        // Font boxes exist only for Braille catalogs and are built in code from the Braille.Font
        // constants rather than taken from the layout.
        LinearLayout layoutBrailleFont = dialogContent.findViewById(R.id.layoutBrailleFont);
        switch (mRequest.getCatalog().getMediaType()) {
            case BRAILLE:
                TextView headingBrailleFont = dialogContent.findViewById(R.id.headingBrailleFont);
                headingBrailleFont.setText(getResources().getString(R.string.headingBrailleFont));

                // One listener serves every font box and reads the font from the box's tag. The
                // contains checks keep the list free of duplicates and make removal a no-op for a
                // missing font. Example: with list [A], ticking B gives [A, B], and unticking B
                // again gives [A].
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox checkBoxFont = (CheckBox) view;
                        ArrayList<Braille.Font> newFontList = mParams.getBrailleFontList();
                        Braille.Font targetFont = (Braille.Font) checkBoxFont.getTag();
                        if (checkBoxFont.isChecked()) {
                            if (!newFontList.contains(targetFont)) {
                                newFontList.add(targetFont);
                            }
                        } else {
                            if (newFontList.contains(targetFont)) {
                                newFontList.remove(targetFont);
                            }
                        }
                        // The list is set back so the params end up holding the edited list,
                        // whether or not the getter handed out its own instance.
                        mParams.setBrailleFontList(newFontList);
                    }
                };

                LinearLayout layoutBrailleFontCheckBoxes = dialogContent.findViewById(R.id.layoutBrailleFontCheckBoxes);
                ArrayList<Braille.Font> fontList = mParams.getBrailleFontList();
                // This adds one box per Braille.Font constant, in declaration order, each ticked
                // when the current list already contains that font.
                for (Braille.Font font : Braille.Font.values()) {
                    CheckBox checkBoxFont = new CheckBox(getActivity());
                    checkBoxFont.setLayoutParams(
                        new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    );
                    // generateViewId gives an id that cannot clash with the ids from the layout
                    // resources.
                    checkBoxFont.setId(View.generateViewId());
                    checkBoxFont.setChecked(fontList.contains(font));
                    // The tag carries the font constant to the shared listener.
                    checkBoxFont.setTag(font);
                    checkBoxFont.setText(font.name);
                    checkBoxFont.setOnClickListener(onClickListener);
                    layoutBrailleFontCheckBoxes.addView(checkBoxFont);
                }
                layoutBrailleFont.setVisibility(View.VISIBLE);
                break;
            default:
                layoutBrailleFont.setVisibility(View.GONE);
                break;
        }

        // The three buttons get empty handlers only so that they are created. AlertDialog closes
        // itself after such a handler runs, so onStart puts its own click listeners on the buttons
        // instead, which lets Reset keep the dialog open.
        return new AlertDialog.Builder(getActivity())
            .setTitle(getResources().getString(R.string.filterAndSortingDialogTitle))
            .setView(dialogContent)
            .setPositiveButton(
                getResources().getString(R.string.dialogOK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // The behavior is overwritten in {@code onStart()}.
                    }
                }
            )
            .setNeutralButton(
                getResources().getString(R.string.dialogReset),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // The behavior is overwritten in {@code onStart()}.
                    }
                }
            )
            .setNegativeButton(
                getResources().getString(R.string.dialogCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // The behavior is overwritten in {@code onStart()}.
                    }
                }
            )
            .create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // DialogFragment.onStart shows the dialog, so after this call the AlertDialog's buttons
        // exist and can be fetched.
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // With no dialog attached, no handlers are replaced and the UI is not refreshed.
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View hostView) {
                    // Set the result for the host fragment.
                    Bundle result = new Bundle();
                    // The request is handed over with all its edits on the parent fragment manager
                    // under REQUEST_PARAMS_CHANGED, the key the host listens on, and only then is
                    // the dialog closed.
                    result.putSerializable(EXTRA_SEARCH_QUERY_REQUEST, mRequest);
                    getParentFragmentManager().setFragmentResult(REQUEST_PARAMS_CHANGED, result);

                    dialog.dismiss();
                }
            });

            Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reset touches only the dialog's copy. Nothing reaches the host until OK,
                    // and the dialog stays open to show the defaults.
                    mRequest.resetToDefaults();
                    // resetToDefaults drops the advanced params; the dialog goes on editing new ones.
                    mParams = AdvancedCatalogQueryParams.create();
                    mRequest.setAdvancedParams(mParams);
                    updateUi();
                }
            });

            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes without setting a result, so the host keeps its request as it
                    // was.
                    dialog.dismiss();
                }
            });

            // Update the UI.
            updateUi();
        }
    }

    /*
     * ------------------------------------------
     * DATA
     * ------------------------------------------
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the edited request lets a recreated dialog resume with the user's changes instead
        // of the values it was opened with.
        outState.putSerializable(KEY_REQUEST, mRequest);
    }

    /*
     * ------------------------------------------
     * GUI
     * ------------------------------------------
     */

    /**
     * Updates the entire UI so that it displays {@code mRequest}.
     */
    private void updateUi() {
        // Adapters are rebuilt on every call from the catalog's own lists, so the spinners offer
        // only what that catalog supports. This runs on each onStart and after Reset.
        ArrayAdapter<SearchCategory> searchCategoryArrayAdapter
            = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_1,
                mRequest.getCatalog().getSearchCategoryList()
            );
        searchCategoryArrayAdapter.setDropDownViewResource(R.layout.layout_single_text_view_checkbox);
        mSpinnerSearchCategory.setAdapter(searchCategoryArrayAdapter);
        // The spinner position is the index of the request's value in the same list used by the
        // adapter. indexOf gives -1 when the value is not in that list.
        int searchCategoryPosition
            = mRequest.getCatalog().getSearchCategoryList().indexOf(mRequest.getSearchCategory());
        mSpinnerSearchCategory.setSelection(searchCategoryPosition);

        ArrayAdapter<SortMethod> sortMethodArrayAdapter
            = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_1,
                mRequest.getCatalog().getSortMethodList()
            );
        sortMethodArrayAdapter.setDropDownViewResource(R.layout.layout_single_text_view_checkbox);
        mSpinnerSortMethod.setAdapter(sortMethodArrayAdapter);
        int sortMethodPosition
            = mRequest.getCatalog().getSortMethodList().indexOf(mRequest.getSortMethod());
        mSpinnerSortMethod.setSelection(sortMethodPosition);

        // The genre and range sections are redrawn from the params. The run time and volume
        // updates skip buttons that this catalog type never created.
        updateGenreButton();
        updateLendDateIntervalUI();
        updatePublicationYearUI();
        updateRunTimeUI();
        updateNumberOfVolumesUI();
    }

    /**
     * Updates the genre selection button depending on the genre object contained in {@code mRequest}.
     */
    private void updateGenreButton() {
        // With the default genre the button shows only the genre's name. Any other genre is shown
        // after the select-genre label, as "label: name".
        if (mRequest.hasDefaultGenre()) {
            mButtonSelectGenre.setText(mRequest.getGenre().getName());
        } else {
            mButtonSelectGenre.setText(
                String.format(
                    "%s: %s",
                    getResources().getString(R.string.buttonSelectGenre),
                    mRequest.getGenre().getName()
                )
            );
        }
    }

    /**
     * Calculates what the current lend date interval is. It only visualizes if a shortcut is used (1 month, 6 months
     * or 12 months).
     *
     * @param params The request params to use the lend date interval from.
     * @return The lend date interval enum or {@code null} if the interval does not represent one of the shortcut
     *         intervals.
     */
    private static LendDateInterval calculateLendDateInterval(AdvancedCatalogQueryParams params) {
        // Only the presence of the bounds and the exact min date decide the result. No bounds
        // gives NO_RESTRICTIONS, and a min bound alone gives a shortcut only when it equals one of
        // the three midnight values from Helpers. Any max bound, or a min that matches none of
        // them, gives null, which stands for a custom range.
        if (!params.hasMinLendDate() && !params.hasMaxLendDate()) {
            return LendDateInterval.NO_RESTRICTIONS;
        } else if (!params.hasMaxLendDate()) {
            // The shortcut dates are computed anew at each call and compared with equals, so a
            // match needs the stored date to be exactly that value.
            if (params.getMinLendDate().equals(Helpers.getMidnightOneMonthBefore())) {
                return LendDateInterval.ONE_MONTH;
            } else if (params.getMinLendDate().equals(Helpers.getMidnightSixMonthsBefore())) {
                return LendDateInterval.SIX_MONTHS;
            } else if (params.getMinLendDate().equals(Helpers.getMidnightTwelveMonthsBefore())) {
                return LendDateInterval.TWELVE_MONTHS;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Updates the lend date interval buttons depending on the lend date contained in {@code mParams}.
     */
    private void updateLendDateIntervalUI() {
        // The radio group mirrors which shortcut, if any, the current dates match.
        LendDateInterval currentInterval = calculateLendDateInterval(mParams);
        if (currentInterval == null) {
            // For a custom interval no radio button is checked. The shortcut listener ignores what
            // clearing the group reports, so it leaves the params alone.
            mRadioLendDateShortcuts.clearCheck();
        } else {
            switch (currentInterval) {
                case NO_RESTRICTIONS:
                    // check() on a shortcut button reaches the shortcut listener, which finds the
                    // params already matching and writes nothing.
                    mRadioLendDateShortcuts.check(R.id.buttonLendAll);
                    break;
                case ONE_MONTH:
                    mRadioLendDateShortcuts.check(R.id.buttonLend1M);
                    break;
                case SIX_MONTHS:
                    mRadioLendDateShortcuts.check(R.id.buttonLend6M);
                    break;
                case TWELVE_MONTHS:
                    mRadioLendDateShortcuts.check(R.id.buttonLend1J);
                    break;
            }
        }

        // Each date button shows the formatted date or a no-selection text. Its content
        // description, read by accessibility services, pairs the picker's title with the same
        // value and uses its own wording for the empty case.
        if (mParams.hasMinLendDate()) {
            mButtonMinLendDate.setContentDescription(
                String.format(
                    "%1$s: %2$s",
                    getResources().getString(R.string.selectMinLendDateDialogTitle),
                    Helpers.formatDate(mParams.getMinLendDate())
                )
            );
            mButtonMinLendDate.setText(Helpers.formatDate(mParams.getMinLendDate()));
        } else {
            mButtonMinLendDate.setContentDescription(
                String.format(
                    "%1$s: %2$s",
                    getResources().getString(R.string.selectMinLendDateDialogTitle),
                    getResources().getString(R.string.buttonNoSelectionCD)
                )
            );
            mButtonMinLendDate.setText(getResources().getString(R.string.buttonNoSelection));
        }

        // The max bound is shown the same way, under the max picker's title.
        if (mParams.hasMaxLendDate()) {
            mButtonMaxLendDate.setContentDescription(
                String.format(
                    "%1$s: %2$s",
                    getResources().getString(R.string.selectMaxLendDateDialogTitle),
                    Helpers.formatDate(mParams.getMaxLendDate())
                )
            );
            mButtonMaxLendDate.setText(Helpers.formatDate(mParams.getMaxLendDate()));
        } else {
            mButtonMaxLendDate.setContentDescription(
                String.format(
                    "%1$s: %2$s",
                    getResources().getString(R.string.selectMaxLendDateDialogTitle),
                    getResources().getString(R.string.buttonNoSelectionCD)
                )
            );
            mButtonMaxLendDate.setText(getResources().getString(R.string.buttonNoSelection));
        }
    }

    /**
     * Updates the publication year buttons depending on the publication year contained in {@code mParams}.
     */
    private void updatePublicationYearUI() {
        // The content description formats the year with %d under the default locale, so its digits
        // follow that locale, while the visible text uses String.valueOf.
        if (mParams.hasMinPublicationYear()) {
            mButtonMinPublicationYear.setContentDescription(
                String.format(
                    Locale.getDefault(),
                    "%1$s: %2$d",
                    getResources().getString(R.string.selectMinPublicationYearDialogTitle),
                    mParams.getMinPublicationYear()
                )
            );
            mButtonMinPublicationYear.setText(String.valueOf(mParams.getMinPublicationYear()));
        } else {
            mButtonMinPublicationYear.setContentDescription(
                String.format(
                    "%1$s: %2$s",
                    getResources().getString(R.string.selectMinPublicationYearDialogTitle),
                    getResources().getString(R.string.buttonNoSelectionCD)
                )
            );
            mButtonMinPublicationYear.setText(getResources().getString(R.string.buttonNoSelection));
        }

        // The max year follows the same scheme as the min year.
        if (mParams.hasMaxPublicationYear()) {
            mButtonMaxPublicationYear.setContentDescription(
                String.format(
                    Locale.getDefault(),
                    "%1$s: %2$d",
                    getResources().getString(R.string.selectMaxPublicationYearDialogTitle),
                    mParams.getMaxPublicationYear()
                )
            );
            mButtonMaxPublicationYear.setText(String.valueOf(mParams.getMaxPublicationYear()));
        } else {
            mButtonMaxPublicationYear.setContentDescription(
                String.format(
                    "%1$s: %2$s",
                    getResources().getString(R.string.selectMaxPublicationYearDialogTitle),
                    getResources().getString(R.string.buttonNoSelectionCD)
                )
            );
            mButtonMaxPublicationYear.setText(getResources().getString(R.string.buttonNoSelection));
        }
    }

    /**
     * Updates the run time buttons depending on the run time interval contained in {@code mParams}.
     */
    private void updateRunTimeUI() {
        // The field is null when the catalog type hides the run time section, and then nothing is
        // drawn.
        if (mButtonMinRunTime != null) {
            // getQuantityString uses the hour count both to pick the plural form and as the format
            // argument. In English, for example, 1 takes the "one" wording and 3 the "other"
            // wording of the hour resource.
            if (mParams.hasMinRunTime()) {
                mButtonMinRunTime.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMinRunTimeDialogTitle),
                        getResources().getQuantityString(
                            R.plurals.hour,
                            mParams.getMinRunTime(), mParams.getMinRunTime()
                        )
                    )
                );
                mButtonMinRunTime.setText(
                    getResources().getQuantityString(
                        R.plurals.hour,
                        mParams.getMinRunTime(), mParams.getMinRunTime()
                    )
                );
            } else {
                mButtonMinRunTime.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMinRunTimeDialogTitle),
                        getResources().getString(R.string.buttonNoSelectionCD)
                    )
                );
                mButtonMinRunTime.setText(getResources().getString(R.string.buttonNoSelection));
            }
        }

        // The max run time follows the same scheme, also skipped when the button was never
        // created.
        if (mButtonMaxRunTime != null) {
            if (mParams.hasMaxRunTime()) {
                mButtonMaxRunTime.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMaxRunTimeDialogTitle),
                        getResources().getQuantityString(
                            R.plurals.hour,
                            mParams.getMaxRunTime(), mParams.getMaxRunTime()
                        )
                    )
                );
                mButtonMaxRunTime.setText(
                    getResources().getQuantityString(
                        R.plurals.hour,
                        mParams.getMaxRunTime(), mParams.getMaxRunTime()
                    )
                );
            } else {
                mButtonMaxRunTime.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMaxRunTimeDialogTitle),
                        getResources().getString(R.string.buttonNoSelectionCD)
                    )
                );
                mButtonMaxRunTime.setText(getResources().getString(R.string.buttonNoSelection));
            }
        }
    }

    /**
     * Updates the number of volumes buttons depending on the number of volumes interval contained in {@code mParams}.
     */
    private void updateNumberOfVolumesUI() {
        // The field is null unless the catalog is Braille, and then nothing is drawn.
        if (mButtonMinNumberOfVolumes != null) {
            // The volume count picks the plural form of the volume resource and is also inserted
            // as its format argument, as with run time.
            if (mParams.hasMinNumberOfVolumes()) {
                mButtonMinNumberOfVolumes.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMinNumberOfVolumesDialogTitle),
                        getResources().getQuantityString(
                            R.plurals.volume,
                            mParams.getMinNumberOfVolumes(), mParams.getMinNumberOfVolumes()
                        )
                    )
                );
                mButtonMinNumberOfVolumes.setText(
                    getResources().getQuantityString(
                        R.plurals.volume,
                        mParams.getMinNumberOfVolumes(), mParams.getMinNumberOfVolumes()
                    )
                );
            } else {
                mButtonMinNumberOfVolumes.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMinNumberOfVolumesDialogTitle),
                        getResources().getString(R.string.buttonNoSelectionCD)
                    )
                );
                mButtonMinNumberOfVolumes.setText(getResources().getString(R.string.buttonNoSelection));
            }
        }

        // The max volume count follows the same scheme and the same null check.
        if (mButtonMaxNumberOfVolumes != null) {
            if (mParams.hasMaxNumberOfVolumes()) {
                mButtonMaxNumberOfVolumes.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMaxNumberOfVolumesDialogTitle),
                        getResources().getQuantityString(
                            R.plurals.volume,
                            mParams.getMaxNumberOfVolumes(), mParams.getMaxNumberOfVolumes()
                        )
                    )
                );
                mButtonMaxNumberOfVolumes.setText(
                    getResources().getQuantityString(
                        R.plurals.volume,
                        mParams.getMaxNumberOfVolumes(), mParams.getMaxNumberOfVolumes()
                    )
                );
            } else {
                mButtonMaxNumberOfVolumes.setContentDescription(
                    String.format(
                        "%1$s: %2$s",
                        getResources().getString(R.string.selectMaxNumberOfVolumesDialogTitle),
                        getResources().getString(R.string.buttonNoSelectionCD)
                    )
                );
                mButtonMaxNumberOfVolumes.setText(getResources().getString(R.string.buttonNoSelection));
            }
        }
    }
}
