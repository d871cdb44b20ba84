package com.ixvodex.app;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Remembers whether the page was left open to a debugging connection (Kotlin cannot hide the static). */
@Implements(WebView.class)
public class InspectableWebView extends ShadowWebView {
    static Boolean inspectable;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean on) { inspectable = on; }
}
