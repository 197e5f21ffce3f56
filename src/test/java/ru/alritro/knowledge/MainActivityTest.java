package ru.alritro.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.alritro.knowledge.stubs.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @Test
    public void startShowsWorkspaceWithProgressUntilThePageFinishes() {
        MainActivity activity = controller.setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        View progress = activity.findViewById(R.id.progress);
        assertEquals("https://company.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppLauncher.finishFirstPage(webView);
        assertEquals(View.GONE, progress.getVisibility());
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals("Первоцвет", app.loadLabel(activity.getPackageManager()).toString());
        assertEquals(R.drawable.app_icon, app.icon);
        assertEquals(R.style.Theme_Alritro, app.theme);
    }

    @Test
    public void backLoadsThePreviousPageThenLeavesTheApp() {
        MainActivity activity = controller.setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        AppLauncher.finishFirstPage(webView);
        webView.loadUrl("https://company.example/chat");
        webView.loadUrl("https://company.example/chat/7");
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://company.example/chat", shadowOf(webView).getLastLoadedUrl());
        activity.onBackPressed();
        assertEquals("https://company.example/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foregroundOnlyWhileResumedAndDestroyReleasesTheWebView() {
        MainActivity activity = controller.create().start().get();
        assertFalse(activity.isActivityForeground());
        controller.resume();
        assertTrue(activity.isActivityForeground());
        controller.pause();
        assertFalse(activity.isActivityForeground());
        WebView webView = activity.findViewById(R.id.webview);
        controller.stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
