/*
 * Stand-in for the PDF engine's global set-up. The real engine is a native renderer that can't be
 * had here; this one only prepares PDFBox, which does the work of Document.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {

    public static void Init(Context context) {
        // PDFBox keeps its font cache in the app's cache folder, not in the user's home folder.
        System.setProperty("pdfbox.fontcache", context.getCacheDir().getAbsolutePath());
    }
}
