package ru.alritro.knowledge.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.alritro.knowledge.MainActivity;
import ru.alritro.knowledge.R;

/**
 * Starts the app in its host, Robolectric, as Android would: the stand-in update server serves
 * target/update/update.apk (or -Dapk) as version 2 (or -Dversion), MainActivity goes through
 * create, start and resume, and its first page loads. Then it plays the steps of -Dsteps,
 * separated by ';': back, open:URL, home (the user leaves the app), resume, message:JSON (the
 * workspace page posts to AlritroAndroid), tap:LABEL (a button of the dialog shown),
 * allow-installs (the switch in the system settings), install (the system installer installs the
 * pending update and Android starts the app anew), quit. After each it prints what the screen
 * shows; at the end it writes target/screen.png.
 * Run: mvn test -Dtest=AppLauncher -Dsteps=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private UpdateServer server;
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Test
    public void start() throws Exception {
        try (UpdateServer started = new UpdateServer()) {
            server = started;
            long version = Long.getLong("version", 2);
            server.serve(UpdateServer.buildFile(System.getProperty("apk", "update.apk")), version, version + ".0");
            InstalledApp.setUp(RuntimeEnvironment.getApplication());
            launch();
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.isEmpty() || !play(step)) continue;
                settle();
                print(step);
                if (controller.get().isDestroyed()) break;
            }
            writeScreen();
        }
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.webview);
        print("start");
        finishFirstPage(webView);
        settle();
        print("first page finished");
    }

    /** Plays the WebView's callbacks for the page that onCreate loads; later loads play their own. */
    public static void finishFirstPage(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    private boolean play(String step) throws InterruptedException {
        String argument = step.substring(step.indexOf(':') + 1);
        if (step.equals("back")) {
            controller.get().onBackPressed();
        } else if (step.startsWith("open:")) {
            webView.loadUrl(argument);
        } else if (step.equals("home")) {
            controller.pause().stop();
        } else if (step.equals("resume")) {
            controller.restart().resume();
        } else if (step.startsWith("message:")) {
            ShadowWebViewCompat.postMessage("https://company.example", true, argument);
        } else if (step.startsWith("tap:")) {
            AlertDialog dialog = showingDialog();
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog == null ? null : dialog.getButton(which);
                if (button != null && argument.contentEquals(button.getText())) button.performClick();
            }
        } else if (step.equals("allow-installs")) {
            shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        } else if (step.equals("install")) {
            // The system installer replaces the app with the pending APK, then Android starts it anew.
            PackageManager packages = controller.get().getPackageManager();
            PackageInfo update = packages.getPackageArchiveInfo(pendingApk().getPath(), 0);
            if (update == null) {
                System.out.println("nothing to install");
                return false;
            }
            shadowOf(packages).getInternalMutablePackageInfo(update.packageName)
                    .setLongVersionCode(update.getLongVersionCode());
            controller.pause().stop().destroy();
            ShadowAlertDialog.reset();
            ShadowToast.reset();
            launch();
        } else if (step.equals("quit")) {
            controller.pause().stop().destroy();
        } else {
            System.out.println("unknown step: " + step);
            return false;
        }
        return true;
    }

    /** Runs the main looper until the screen has stayed the same for two seconds. */
    private void settle() throws InterruptedException {
        String last = screen();
        long stableSince = System.currentTimeMillis();
        long deadline = stableSince + 30_000;
        while (System.currentTimeMillis() - stableSince < 2_000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            String now = screen();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            }
        }
    }

    private void print(String step) {
        System.out.println("[" + step + "]\n  " + screen().replace("\n", "\n  "));
    }

    private String screen() {
        MainActivity activity = controller.get();
        StringBuilder text = new StringBuilder("WebView: " + shadowOf(webView).getLastLoadedUrl());
        text.append("\nprogress bar: ").append(
                activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? "shown" : "hidden");
        text.append("\nactivity: ").append(activity.isFinishing() && !activity.isDestroyed()
                ? "finishing" : ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        AlertDialog dialog = showingDialog();
        if (dialog != null) {
            text.append("\ndialog: «").append(shadowOf(dialog).getTitle()).append("» ")
                    .append(shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("\nlast toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            text.append("\nlast started: ").append(started.getAction()).append(' ').append(started.getData())
                    .append(' ').append(started.getComponent() == null ? "" : started.getComponent().flattenToShortString());
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            text.append("\nnotification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (String reply : ShadowWebViewCompat.replies()) {
            text.append("\nreply to the page: ").append(reply);
        }
        if (pendingApk().exists()) text.append("\npending update: ").append(pendingApk());
        for (String request : server.requests()) {
            text.append("\nupdate server got: ").append(request);
        }
        return text.toString();
    }

    /** The dialog on the screen, or null when the latest one is gone. */
    public static AlertDialog showingDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Where AppUpdater keeps the checked update APK. */
    public static File pendingApk() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/alritro-update.apk");
    }

    private void writeScreen() throws Exception {
        if (controller.get().isDestroyed()) return;
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        AlertDialog dialog = showingDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/screen.png");
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
