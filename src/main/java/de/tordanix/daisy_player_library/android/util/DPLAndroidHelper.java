/*
 * Builds a SpannableString that shows part or all of a text in bold and in the library's heading
 * colour.
 */
package de.tordanix.daisy_player_library.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import de.tordanix.daisy_player_library.android.R;

public class DPLAndroidHelper {

    public static SpannableString boldAndRed(Context context, String fullText) {
        return boldAndRed(context, fullText, 0, fullText.length());
    }

    public static SpannableString boldAndRed(Context context, String fullText, int start, int stop) {
        // Bounds that fall outside the text are reset instead of throwing. For a text of length 10
        // with start 12 and stop 4, the span covers 0 to 4. For an empty text, both bounds become
        // 0.
        if (start < 0 || start >= fullText.length()) start = 0;
        if (stop < 0 || stop >= fullText.length()) stop = fullText.length();
        SpannableString spans = new SpannableString(fullText);
        spans.setSpan(new StyleSpan(Typeface.BOLD), start, stop, 0);
        spans.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.heading)), start, stop, 0);
        return spans;
    }
}
