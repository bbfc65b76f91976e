// Stand-in for MaterialStyledDialog: builds a plain MaterialDialog from the same settings.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Styled dialog. Its Builder hands each setting on to a MaterialDialog.Builder; the dialog shown
 * is that MaterialDialog.
 */
public class MaterialStyledDialog {

    private MaterialStyledDialog() {
    }

    public static class Builder {

        private final MaterialDialog.Builder mBuilder;
        private CharSequence mDescription;
        private boolean mHasCustomView;

        public Builder(Context context) {
            mBuilder = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            mBuilder.title(title);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            // The icon goes beside the plain dialog's title, unlike MaterialStyledDialog, which
            // draws it in the coloured header above the title.
            mBuilder.icon(icon);
            return this;
        }

        /** Shown as the content when there is text and no custom view (MaterialDialog takes one of the two). */
        public Builder setDescription(CharSequence description) {
            mDescription = description;
            return this;
        }

        public Builder setCustomView(View customView) {
            mBuilder.customView(customView, true);
            mHasCustomView = true;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mBuilder.cancelable(cancelable);
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            mBuilder.positiveText(text);
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            mBuilder.negativeText(text);
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            mBuilder.autoDismiss(autoDismiss);
            return this;
        }

        /** The plain dialog has no header to divide from the content, so this changes nothing. */
        public Builder withDivider(boolean withDivider) {
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            mBuilder.onPositive(callback);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            mBuilder.onNegative(callback);
            return this;
        }

        public MaterialDialog show() {
            if (!mHasCustomView && !TextUtils.isEmpty(mDescription)) {
                mBuilder.content(mDescription);
            }
            return mBuilder.show();
        }
    }
}
