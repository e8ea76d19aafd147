package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google+ sharing (not served): the builder makes a plain ACTION_SEND intent with
 * the given type and text, which any share target on the device can take.
 */
public final class PlusShare {
    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity launchingActivity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
