package ru.alritro.knowledge.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Android System WebView's web message support, which Robolectric has no provider
 * for. addWebMessageListener keeps the listener, object name and origin rules; postMessage plays a
 * page that calls OBJECT_NAME.postMessage(data), delivered only from an origin the rules allow, as
 * the WebView does. The page's replies are kept in order.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static WebView webView;
    private static String objectName;
    private static Set<String> allowedOriginRules = Collections.emptySet();
    private static WebViewCompat.WebMessageListener listener;
    private static final List<String> replies = new ArrayList<>();

    @Implementation
    public static void addWebMessageListener(WebView view, String jsObjectName,
            Set<String> originRules, WebViewCompat.WebMessageListener messageListener) {
        webView = view;
        objectName = jsObjectName;
        allowedOriginRules = originRules;
        listener = messageListener;
        replies.clear();
    }

    /** The JavaScript object that the page sees, or null when none was added. */
    public static String objectName() {
        return objectName;
    }

    /** Returns false when no page object exists for that origin, so nothing was delivered. */
    public static boolean postMessage(String origin, boolean isMainFrame, String data) {
        if (listener == null || !allowedOriginRules.contains(origin)) return false;
        listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame,
                new JavaScriptReplyProxy() {
                    @Override
                    public void postMessage(String message) {
                        replies.add(message);
                    }

                    @Override
                    public void postMessage(byte[] message) {
                        replies.add(new String(message));
                    }
                });
        return true;
    }

    /** What the app posted back to the page since the listener was added. */
    public static List<String> replies() {
        return new ArrayList<>(replies);
    }
}
