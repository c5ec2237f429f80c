/*
 * Lists the text files of a braille book as checkable rows with radio-button marks, labelled only
 * by their volume number. The file array passed in is the whole data set; the file names are never
 * shown.
 */
package de.tordanix.dzb_app.braillebookreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import de.tordanix.dzb_app.R;

import java.io.File;

public class BrailleVolumeListAdapter extends ArrayAdapter<File> {
    private File[] textFiles;

    private Context context;

    public BrailleVolumeListAdapter(Context context, File[] textFiles) {
        // Only the layout goes to super; the count and the items come from the array passed in.
        super(context, R.layout.layout_single_text_view_checkbox);

        this.context = context;
        this.textFiles = textFiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        EntryHolder viewHolder = null;

        if (convertView == null) {
            rowView = LayoutInflater.from(this.context).inflate(R.layout.layout_single_text_view_checkbox, parent, false);

            viewHolder = new EntryHolder();
            viewHolder.labelVolume = (CheckedTextView) rowView.findViewById(R.id.text1);

            rowView.setTag(viewHolder);
        }
        else {
            rowView = convertView;
            viewHolder = (EntryHolder) rowView.getTag();
        }

        // The radio drawable is applied on every bind, so recycled rows keep the same mark style.
        viewHolder.labelVolume.setCheckMarkDrawable(android.R.drawable.btn_radio);
        // Position 0 is labelled as volume 1.
        viewHolder.labelVolume.setText(String.format(this.context.getResources().getString(R.string.brailleVolumeToString), position + 1));

        return rowView;
    }

    @Override
    public int getCount() {
        return this.textFiles.length;
    }

    @Override
    public File getItem(int i) {
        return this.textFiles[i];
    }

    @Override
    public long getItemId(int position) {
        // The ID equals the position, so ID and array index always match.
        return position;
    }

    private class EntryHolder {
        public CheckedTextView labelVolume;
    };
}
