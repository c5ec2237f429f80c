/*
 * Static one-line wrappers that forward their arguments unchanged to a single platform, library or
 * Material component method and return any result, so callers reach those methods only through
 * these helpers; no state is kept between calls.
 */
package com.google.common.base;

import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;

import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

/* Outlined calls to platform APIs that only exist on newer API levels. */
public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets m(BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * Wraps the int in an OptionalInt that is always present, because of never yields an empty
     * value.
     */
    public static OptionalInt m(int i) {
        return OptionalInt.of(i);
    }

    public static OptionalLong m(long j) {
        return OptionalLong.of(j);
    }

    public static void m(NavigationBarItemView navigationBarItemView, boolean z) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z);
    }

    public static void m(SearchBar searchBar, float f, float f2, float f3, float f4) {
        searchBar.setHandwritingBoundsOffsets(f, f2, f3, f4);
    }

    public static void m(SearchBar searchBar, Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * Closing the stream runs any close handlers registered on it; the raw BaseStream type accepts
     * streams of any element type.
     */
    public static void m(BaseStream baseStream) {
        baseStream.close();
    }

    /**
     * Takes the same parameter types as the method above, so it needs a different name to coexist;
     * it forwards to the virtual-structure variant instead.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
