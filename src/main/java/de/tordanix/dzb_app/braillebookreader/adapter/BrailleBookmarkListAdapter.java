/*
 * Shows the bookmarks of one braille book folder as list rows, each with a text label and a remove
 * button. The adapter keeps no copy of its own: the count and the items are read from the folder's
 * bookmark manager on every call. Removing a bookmark through the manager and then calling
 * notifyDataSetChanged is therefore enough to refresh the list.
 */
package de.tordanix.dzb_app.braillebookreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.braillebookreader.BrailleBookmark;
import de.tordanix.dzb_app.braillebookreader.BrailleBookmarkManager;

import java.io.File;

public class BrailleBookmarkListAdapter extends ArrayAdapter<BrailleBookmark> {
    private File brailleBookFolder;

    private Context context;

    /**
     * Only the row layout goes to super, so the ArrayAdapter's own item storage stays empty;
     * getCount and getItem are overridden to read from the manager instead.
     */
    public BrailleBookmarkListAdapter(Context context, File brailleBookFolder) {
        super(context, R.layout.list_item_bookmark);

        this.context = context;
        this.brailleBookFolder = brailleBookFolder;
    }

    /**
     * Every count, item lookup and removal goes through this lookup, so the rows follow the
     * manager's current list for this folder.
     */
    public BrailleBookmarkManager getBrailleBookmarkManager() {
        return BrailleBookmarkManager.getInstance(this.brailleBookFolder);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        EntryHolder viewHolder = null;

        // A null convertView means a new row, so the views are inflated and cached in a holder
        // stored as the row's tag; a recycled row reuses that holder.
        if (convertView == null) {
            viewHolder = new EntryHolder();
            rowView = LayoutInflater.from(this.context).inflate(R.layout.list_item_bookmark, parent, false);
            viewHolder.labelBookmark = rowView.findViewById(R.id.labelBookmark);
            viewHolder.buttonRemoveBookmark = rowView.findViewById(R.id.buttonRemoveBookmark);
            rowView.setTag(viewHolder);
        }
        else {
            rowView = convertView;
            viewHolder = (EntryHolder) rowView.getTag();
        }

        BrailleBookmark bookmark = getItem(position);

        viewHolder.labelBookmark.setText(bookmark.toString());
        viewHolder.buttonRemoveBookmark.setContentDescription(String.format(this.context.getResources().getString(R.string.buttonRemoveBookmarkWithLineNumber), bookmark.getVolumeNumber() + 1, bookmark.getLineNumber() + 1));

        // The listener is replaced on every bind because a recycled row may have shown another
        // bookmark; each listener captures the bookmark of its current position.
        viewHolder.buttonRemoveBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBrailleBookmarkManager().removeBookmark(bookmark);
                // The refresh makes getCount read the manager again, so the removed row
                // disappears.
                notifyDataSetChanged();
            }
        });

        return rowView;
    }

    @Override
    public int getCount() {
        return getBrailleBookmarkManager().getBookmarkList().size();
    }

    @Override
    public BrailleBookmark getItem(int i) {
        // i must be below getCount(); a larger index makes the list's get throw.
        return getBrailleBookmarkManager().getBookmarkList().get(i);
    }

    private class EntryHolder {
        public TextView labelBookmark;
        public ImageButton buttonRemoveBookmark;
    };
}
