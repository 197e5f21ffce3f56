package ru.alritro.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.alritro.knowledge.stubs.AppLauncher;
import ru.alritro.knowledge.stubs.InstalledApp;
import ru.alritro.knowledge.stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String APK_URI = "content://ru.alritro.knowledge.fileprovider/updates/alritro-update.apk";
    private static final String FAILED = "Не удалось безопасно скачать обновление";

    private final Context context = RuntimeEnvironment.getApplication();
    private final File pendingApk = AppLauncher.pendingApk();
    private final SharedPreferences preferences = context.getSharedPreferences("alritro_updater", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the roots of an earlier test's files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        server = new UpdateServer();
        server.serve(UpdateServer.buildFile("update.apk"), 2, "2.0");
        InstalledApp.setUp(context);
    }

    @After
    public void stopServer() {
        server.releaseDownloads();
        server.close();
    }

    @Test
    public void startOffersANewerVersionOnly() throws Exception {
        AlertDialog offer = startAndWaitForDialog("Доступно обновление");
        assertEquals("Установить новую версию «Первоцвет» 2.0?", shadowOf(offer).getMessage().toString());
        offer.dismiss();
        controller.pause().stop().destroy();
        String newer = server.metadata();
        for (String metadata : new String[] {newer.replace("\"versionCode\":2", "\"versionCode\":1"),
                newer.replace("https://company.example", "https://company.example:8443")}) {
            server.serveMetadata(metadata);
            int requests = server.requests().size();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> server.requests().size() > requests);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(metadata, dialog("Доступно обновление"));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void withInstallPermissionTheSystemInstallerOpensTheCheckedApk() throws Exception {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        startAndWaitForDialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = waitFor(() -> startedIntent(Intent.ACTION_VIEW));
        assertEquals(InstalledApp.SYSTEM_INSTALLER, install.getComponent());
        assertEquals(APK_URI, install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(pendingApk.isFile());
    }

    @Test
    public void withoutInstallPermissionSettingsOpenAndTheInstallGoesOnAtResume() throws Exception {
        startAndWaitForDialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog("Разрешите установку")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = waitFor(() -> startedIntent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        assertEquals("package:ru.alritro.knowledge", settings.getDataString());
        controller.pause().stop();
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.restart().resume();
        assertEquals(APK_URI, waitFor(() -> startedIntent(Intent.ACTION_VIEW)).getDataString());
    }

    @Test
    public void apkThatFailsACheckIsRejectedAndRemoved() throws Exception {
        String good = server.metadata();
        long size = UpdateServer.buildFile("update.apk").length();
        String[] wrongFiles = {
                good.replaceFirst("\"sha256\":\"\\w+\"", "\"sha256\":\"" + "0".repeat(64) + "\""),
                good.replace("\"size\":" + size, "\"size\":" + (size + 1)),
                null};
        for (String metadata : wrongFiles) {
            if (metadata == null) {
                server.serve(UpdateServer.buildFile("other.apk"), 2, "2.0");
            } else {
                server.serveMetadata(metadata);
            }
            startAndWaitForDialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(pendingApk.exists());
            assertTrue(preferences.getAll().isEmpty());
            assertNull(startedIntent(Intent.ACTION_VIEW));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pendingUpdateThatIsInstalledAlreadyIsDroppedAtStart() throws Exception {
        pendingApk.getParentFile().mkdirs();
        Files.write(pendingApk.toPath(), new byte[] {1, 2, 3});
        preferences.edit().putLong("pending_version", 1).putString("apk_url", UpdateServer.APK_URL)
                .putString("sha256", "0".repeat(64)).putLong("size", 3).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(pendingApk.exists());
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void destroyStopsARunningDownload() throws Exception {
        server.holdDownloads();
        startAndWaitForDialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests().contains("company.example /alritro-app-update.php"));
        controller.pause().stop().destroy();
        server.releaseDownloads();
        Thread.sleep(1500);
        assertFalse(pendingApk.exists());
        assertTrue(preferences.getAll().isEmpty());
    }

    private AlertDialog startAndWaitForDialog(String title) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return waitFor(() -> dialog(title));
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = AppLauncher.showingDialog();
        return dialog != null && title.contentEquals(shadowOf(dialog).getTitle()) ? dialog : null;
    }

    private Intent startedIntent(String action) {
        Intent intent = shadowOf(controller.get()).peekNextStartedActivity();
        return intent != null && action.equals(intent.getAction()) ? intent : null;
    }

    /** Runs the main looper until the probe gives a value, as the updater's work posts back to it. */
    private static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        T value;
        while ((value = probe.get()) == null || Boolean.FALSE.equals(value)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }
}
