package de.tordanix.dzb_app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Text watcher that reports every finished change of an edit field together with the field.
 *
 * @param <T> type of the watched edit field
 */
public abstract class TextChangedListener<T extends EditText> implements TextWatcher {

    /**
     * Fixed per listener. Adding the same listener to another field still reports this target.
     */
    private final T target;

    public TextChangedListener(T target) {
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Every change arrives here, including changes made by setText. Editing s inside the handler
     * calls the watcher again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged(target, s);
    }

    /**
     * Called after the text of the target has changed.
     */
    public abstract void onTextChanged(T target, Editable s);
}
