// Stand-in for the Aviary image-editor SDK (not served by any registry): builds an edit intent for
// the image; with no editor installed, the caller's ActivityNotFoundException path runs.
package com.aviary.android.feather.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AviaryIntent {

    public static class Builder {

        private final Intent mIntent = new Intent(Intent.ACTION_EDIT);

        public Builder(Context context) {
        }

        public Builder setData(Uri uri) {
            mIntent.setDataAndType(uri, "image/*");
            return this;
        }

        public Builder quickLaunchTool(String tool, Bundle options) {
            mIntent.putExtra("tool", tool);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
