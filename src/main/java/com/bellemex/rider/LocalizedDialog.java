/*
 * Wraps the platform alert dialog builder so that each text given to the overridden setters is
 * first looked up through AppLanguage.text with the builder's context, then handed on to the
 * superclass in the same place; click listeners pass through untouched.
 */
package com.bellemex.rider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog builder that passes its title, message, button and item texts
 * through {@link AppLanguage} before handing them to the platform builder.
 */
final class LocalizedDialog extends AlertDialog.Builder {

    private final Context context;

    LocalizedDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A null value stays null, so a caller can still leave out a title or label. Anything else
     * becomes a plain String before the lookup, so spans or styling on the input do not reach the
     * dialog.
     */
    private CharSequence localize(CharSequence value) {
        return value == null ? null : AppLanguage.text(context, value.toString());
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return super.setTitle(localize(title));
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return super.setMessage(localize(message));
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(localize(text), listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(localize(text), listener);
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNeutralButton(localize(text), listener);
    }

    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // The texts are localized in a clone so the caller's array keeps its own texts; the clone
        // is shallow, but each slot is only replaced, never changed in place.
        CharSequence[] localized = items.clone();
        for (int i = 0; i < localized.length; i++) {
            localized[i] = localize(localized[i]);
        }
        return super.setItems(localized, listener);
    }
}
