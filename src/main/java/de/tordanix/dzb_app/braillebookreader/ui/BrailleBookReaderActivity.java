/*
 * Reads a downloaded braille book from a folder path passed as an intent extra. onCreate requires
 * a resources file and at least one text file in that folder. It reads the work's JSON to get the
 * toolbar title, then attaches a BrailleTextLineAdapter that restores the last reading position.
 * The volume and line progress labels are refreshed when scrolling stops, when accessibility focus
 * moves, and when a dialog returns. The bookmark and volume dialogs report back as fragment
 * results under two request keys, which onFragmentResult turns into changes of the adapter's
 * position followed by a posted scroll.
 */
package de.tordanix.dzb_app.braillebookreader.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.braillebookreader.adapter.BrailleTextLineAdapter;
import de.tordanix.dzb_app.data.order.orders.BrailleDownloadOrder;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

public class BrailleBookReaderActivity extends AppCompatActivity implements FragmentResultListener, BrailleTextLineAdapter.OnFocusChangedListener {
    /**
     * Key for the intent extra that holds the book folder's path as a string.
     */
    public static String EXTRA_BRAILLE_BOOK_FOLDER = "brailleBookFolder";

    private TextView labelVolumeProgress;
    private TextView labelLineProgress;
    private RecyclerView listViewBraille;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_braille_book_reader);

        // The activity is both lifecycle owner and listener; these keys must match the keys under
        // which the dialogs set their results and which onFragmentResult compares.
        getSupportFragmentManager().setFragmentResultListener("BrailleBookmarkListDialog.closed", this, this);
        getSupportFragmentManager().setFragmentResultListener("BrailleVolumeListDialog.volumeSelected", this, this);

        LinearLayout layoutRoot = findViewById(R.id.layoutRoot);

        // The system bar insets become the root's top and bottom margins; returning CONSUMED stops
        // them from being dispatched further.
        ViewCompat.setOnApplyWindowInsetsListener(layoutRoot, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            Timber.d("insets: %1$s", insets);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = insets.top;
            mlp.bottomMargin = insets.bottom;
            view.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = toolbar.getNavigationIcon();
        // Tints the up arrow with the text colour; this relies on the toolbar having a navigation
        // icon once up navigation is enabled.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_ATOP);

        this.labelVolumeProgress = (TextView) findViewById(R.id.labelVolumeProgress);
        // Placeholder state: every early return below leaves the no-content message showing and
        // the line label hidden.
        this.labelVolumeProgress.setText(getResources().getString(R.string.messageNoBrailleContent));

        this.labelLineProgress = (TextView) findViewById(R.id.labelLineProgress);
        this.labelLineProgress.setVisibility(View.GONE);

        this.listViewBraille = (RecyclerView) findViewById(R.id.recyclerViewLines);
        this.listViewBraille.setLayoutManager(new LinearLayoutManager(this));

        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }

        File brailleBookFolder = new File(getIntent().getExtras().getString(EXTRA_BRAILLE_BOOK_FOLDER));
        Timber.d("brailleBookFolder: %1$s", brailleBookFolder);

        File resourcesFile = BrailleDownloadOrder.resourcesFile(brailleBookFolder);
        File[] textFiles = BrailleDownloadOrder.textFiles(brailleBookFolder);

        // Without a resources file or any volume file the screen stays in the placeholder state.
        if (!resourcesFile.exists() || textFiles.length == 0) {
            return;
        }

        // load and show work information
        Work work = null;
        // A read or parse failure is swallowed and leaves work null, which is handled by the
        // return below.
        try {
            work = Work.create(Helpers.readJsonObjectFromTextFile(resourcesFile));
        } catch (IOException | JSONException e) {
        }

        if (work == null) {
            return;
        }

        getSupportActionBar().setTitle(work.getTitle());

        // The constructor loads the volume of the saved reading position, so the adapter's
        // position is valid before the label and the scroll use it.
        BrailleTextLineAdapter textLineAdapter = new BrailleTextLineAdapter(brailleBookFolder, this);
        listViewBraille.setAdapter(textLineAdapter);

        this.labelLineProgress.setVisibility(View.VISIBLE);
        updateProgressLabel(textLineAdapter);

        // Jumps to the saved line.
        listViewBraille.getLayoutManager().scrollToPosition(textLineAdapter.getCurrentLineNumber());

        this.listViewBraille.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                BrailleTextLineAdapter brailleTextLineAdapter = (BrailleTextLineAdapter) recyclerView.getAdapter();
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (brailleTextLineAdapter == null || linearLayoutManager == null) {
                    return;
                }

                // Only a stopped scroll moves the position. With the first visible row at 10 and 8
                // attached rows, currentLinePosition is 18; a stored line above 18 means the user
                // scrolled back and becomes 10, and any lower line becomes 18.
                // setCurrentLineNumber ignores a value at or past the end, so at the bottom of a
                // 100-line volume 95 + 5 = 100 leaves the line unchanged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                    int currentLinePosition = firstVisibleItemPosition + visibleItemCount;
                    Timber.d("onScroll: %1$d != %2$d", brailleTextLineAdapter.getCurrentLineNumber(), currentLinePosition);

                    if (brailleTextLineAdapter.getCurrentLineNumber() != currentLinePosition) {
                        if (brailleTextLineAdapter.getCurrentLineNumber() > currentLinePosition) {
                            brailleTextLineAdapter.setCurrentLineNumber(firstVisibleItemPosition);
                        }
                        else {
                            brailleTextLineAdapter.setCurrentLineNumber(currentLinePosition);
                        }

                        updateProgressLabel(brailleTextLineAdapter);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        BrailleTextLineAdapter textLineAdapter = (BrailleTextLineAdapter) listViewBraille.getAdapter();
        if (textLineAdapter != null) {
            if (textLineAdapter.getCurrentVolumeNumber() == 0 && textLineAdapter.getCurrentLineNumber() == 0 && !isVolumeSelectorOpen()) {
                BrailleVolumeListDialog brailleVolumeListDialog = BrailleVolumeListDialog.newInstance(textLineAdapter.getBrailleBookmarkManager().getBrailleBookFolder(), textLineAdapter.getCurrentVolumeNumber());
                brailleVolumeListDialog.show(getSupportFragmentManager(), "BrailleVolumeListDialog");
            }
        }
    }

    @Override
    public void updateProgressLabel(BrailleTextLineAdapter brailleTextLineAdapter) {
        int volumeNumber = brailleTextLineAdapter.getCurrentVolumeNumber();
        int numberOfVolumes = brailleTextLineAdapter.getNumberOfVolumes();
        this.labelVolumeProgress.setText(String.format(ApplicationInstance.getResourceString(R.string.labelBrailleBookVolumeProgress), volumeNumber + 1, numberOfVolumes));

        int currentLine = brailleTextLineAdapter.getCurrentLineNumber();
        int numberOfLines = brailleTextLineAdapter.getNumberOfLines();
        int percentDone = (int) Math.round(1.0 * currentLine / numberOfLines * 100);

        // The zero-based line is shown from 1.
        this.labelLineProgress.setText(String.format(ApplicationInstance.getResourceString(R.string.labelBrailleBookLineProgress), currentLine + 1, numberOfLines, percentDone));
    }

    /**
     * Looks through the fragments attached to the manager for any volume dialog.
     */
    private boolean isVolumeSelectorOpen() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return false;
        }

        for (Fragment fragment : fragments) {
            if (fragment instanceof BrailleVolumeListDialog) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar_braille_book_reader_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BrailleTextLineAdapter brailleTextLineAdapter = (BrailleTextLineAdapter) listViewBraille.getAdapter();

        // Without an adapter, which means no book was loaded, both menu items are still consumed
        // but open nothing.
        if (item.getItemId() == R.id.menuItemBrailleBookmarkListDialog) {
            if (brailleTextLineAdapter != null) {
                BrailleBookmarkListDialog brailleBookmarkListDialog = BrailleBookmarkListDialog.newInstance(brailleTextLineAdapter.getBrailleBookmarkManager().getBrailleBookFolder());
                brailleBookmarkListDialog.show(getSupportFragmentManager(), "BrailleBookmarkListDialog");
            }

            return true;
        }
        else if (item.getItemId() == R.id.menuItemBrailleVolumeListDialog) {
            if (brailleTextLineAdapter != null) {
                BrailleVolumeListDialog brailleVolumeListDialog = BrailleVolumeListDialog.newInstance(brailleTextLineAdapter.getBrailleBookmarkManager().getBrailleBookFolder(), brailleTextLineAdapter.getCurrentVolumeNumber());
                brailleVolumeListDialog.show(getSupportFragmentManager(), "BrailleVolumeListDialog");
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        BrailleTextLineAdapter brailleTextLineAdapter = (BrailleTextLineAdapter) listViewBraille.getAdapter();
        if (brailleTextLineAdapter == null) {
            return;
        }

        if (requestKey.equals("BrailleBookmarkListDialog.closed")) {
            // -1 is the default for a missing value; if either value is missing, only a refresh
            // runs, so rows redraw their bookmark indicators after removals in the dialog.
            int newVolumeNumber = result.getInt("newVolumeNumber", -1);
            int newLineNumber = result.getInt("newLineNumber", -1);

            if (newVolumeNumber == -1 || newLineNumber == -1) {
                brailleTextLineAdapter.notifyDataSetChanged();
            }
            else {
                // Order matters: setting the volume loads it and resets the line to 0, so the line
                // must be set afterwards to be checked against the new volume's line count.
                brailleTextLineAdapter.setCurrentVolumeNumber(newVolumeNumber);
                brailleTextLineAdapter.setCurrentLineNumber(newLineNumber);

                scrollToCurrentReadingPosition(brailleTextLineAdapter);
            }
        }
        else if (requestKey.equals("BrailleVolumeListDialog.volumeSelected")) {
            int newVolumeNumber = result.getInt("newVolumeNumber", -1);

            if (newVolumeNumber != -1) {
                brailleTextLineAdapter.setCurrentVolumeNumber(newVolumeNumber);

                scrollToCurrentReadingPosition(brailleTextLineAdapter);
            }
        }
    }

    /**
     * The scroll and the label update are posted to the view's message queue, so they run after
     * the code that requested them has returned.
     */
    private void scrollToCurrentReadingPosition(BrailleTextLineAdapter brailleTextLineAdapter) {
        listViewBraille.post(() -> {
            listViewBraille.getLayoutManager().scrollToPosition(brailleTextLineAdapter.getCurrentLineNumber());
            updateProgressLabel(brailleTextLineAdapter);
        });
    }
}
