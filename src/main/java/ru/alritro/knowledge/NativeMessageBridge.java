/*
 * Gives web pages from two HTTPS origins a JavaScript object that can ask the app to show a
 * colleague notification. install registers this listener with the WebView, and onPostMessage
 * reads each JSON message and passes its title, body and ids to the notification manager. It also
 * passes whether the activity is in the foreground, then replies with the same token and the
 * boolean result. Only main-frame messages are handled, and the origin is filtered twice: by
 * WebView through the allowed set, then again by isTrustedOrigin.
 */
package ru.alritro.knowledge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * JavaScript bridge that WebView exposes only to the configured HTTPS origins.
 */
final class NativeMessageBridge implements WebViewCompat.WebMessageListener {
    private static final String OBJECT_NAME = "AlritroAndroid";
    /**
     * WebView applies these origin rules itself, and isTrustedOrigin repeats the same two hosts in
     * code, so the two lists must be changed together.
     */
    private static final Set<String> ALLOWED_ORIGINS = new HashSet<>(Arrays.asList(
            "https://company.example",
            "https://www.company.example"));

    private final MainActivity activity;
    private final ColleagueNotificationManager notifications;

    NativeMessageBridge(MainActivity activity, ColleagueNotificationManager notifications) {
        this.activity = activity;
        this.notifications = notifications;
    }

    /**
     * Returns false without registering when the WebView lacks web message listener support, so
     * the page gets no AlritroAndroid object.
     */
    boolean install(WebView webView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false;
        }
        WebViewCompat.addWebMessageListener(webView, OBJECT_NAME, ALLOWED_ORIGINS, this);
        return true;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !isMainFrame || !isTrustedOrigin(sourceOrigin)) return;
        String payload = message.getData();
        // A null payload or one longer than 8192 characters is dropped, and the page gets no
        // reply.
        if (payload == null || payload.length() > 8192) return;
        try {
            JSONObject request = new JSONObject(payload);
            // The token is echoed back so the page can match the reply to its request. A missing
            // token becomes "", which fails the pattern below, so the message gets no reply.
            String requestId = request.optString("token", "");
            if (!requestId.matches("[A-Za-z0-9:._-]{1,128}")) return;
            String title = request.optString("title", "Новое сообщение");
            String body = request.optString("body", "Сообщение в рабочем чате");
            // Missing or non-numeric ids fall back to 0.
            long roomId = request.optLong("roomId", 0);
            long eventId = request.optLong("eventId", 0);
            // The reply's handled flag is whatever post returns, judged with the foreground state
            // at the moment the message arrives.
            boolean allowed = notifications.post(activity.isActivityForeground(), title, body, roomId, eventId);
            JSONObject response = new JSONObject();
            response.put("token", requestId);
            response.put("handled", allowed);
            replyProxy.postMessage(response.toString());
        } catch (Exception ignored) {
            // Malformed web messages are ignored.
        }
    }

    private boolean isTrustedOrigin(Uri origin) {
        // The scheme and host compare case-insensitively, and the port is not checked here.
        if (origin == null || !"https".equalsIgnoreCase(origin.getScheme())) return false;
        String host = origin.getHost();
        return host != null && (host.equalsIgnoreCase("company.example") || host.equalsIgnoreCase("www.company.example"));
    }
}
