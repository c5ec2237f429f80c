package de.tordanix.daisy_player_library.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A {@link TextWatcher} that reports only the finished change, together with the field it watches.
 */
public abstract class TextChangedListener<T extends EditText> implements TextWatcher {
    private final T target;

    public TextChangedListener(T target) {
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Only the after-change callback is forwarded, when the editable holds the final text.
     * Changing s from the handler runs the watchers again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged(target, s);
    }

    /**
     * An overload of the TextWatcher method, told apart by its parameter types.
     */
    public abstract void onTextChanged(T target, Editable s);
}
