// Stand-in for the Aviary image-editor SDK (not served by any registry).
package com.aviary.android.feather.sdk.internal.filters;

public class ToolLoaderFactory {

    public enum Tools {
        CROP, ORIENTATION, TEXT, DRAW
    }
}
