/*
 * Checks a remote metadata endpoint for a newer build of the running app, downloads that APK into
 * app-private storage and hands it to a system package installer. Network, hashing and
 * revalidation run on one background executor, and results are posted back through
 * runOnUiThreadIfAlive, which drops them once destroy has run or the activity is finishing. The
 * flow goes from checkForUpdates to an offer dialog, then downloadAndInstall, which checks the
 * file's size, SHA-256, version code, package name and signer before saving the metadata to shared
 * preferences. If install permission is missing, a pending flag lets resumePendingInstall
 * revalidate and launch later.
 */
package ru.alritro.knowledge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppUpdater {
    private static final String METADATA_URL =
            "https://updates.example/app-update.php?file=meta";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String PREFS = "alritro_updater";
    private static final String KEY_APK_URL = "apk_url";
    private static final String KEY_SHA256 = "sha256";
    private static final String KEY_SIZE = "size";
    private static final String KEY_UPDATED_AT = "updated_at";
    /**
     * Upper bound of 200 MiB (209,715,200 bytes), applied both to the advertised size in metadata
     * and to the bytes actually streamed.
     */
    private static final long MAX_APK_SIZE = 200L * 1024L * 1024L;
    private static final String KEY_PENDING_VERSION = "pending_version";
    private static final String KEY_PENDING_VERSION_NAME = "pending_version_name";
    private static final String KEY_PENDING_INSTALL = "pending_install";
    private static final String FILE_PROVIDER_AUTHORITY =
            "ru.alritro.knowledge.fileprovider";

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * Tasks queued here run one at a time, so a metadata fetch, a download and a revalidation
     * never overlap each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read by worker threads and the UI thread; throwIfCancelled checks it between buffer reads,
     * so work stops soon after destroy.
     */
    private volatile boolean destroyed;
    /**
     * Makes checkForUpdates run at most once per instance; nothing resets it.
     */
    private volatile boolean checkStarted;
    /**
     * Set on the UI thread and cleared in the worker's finally block, so a second tap on the
     * update button cannot start a parallel download.
     */
    private volatile boolean downloadInProgress;
    /**
     * The connection currently open, kept so destroy can disconnect it from another thread and
     * break a blocked read.
     */
    private volatile HttpURLConnection activeConnection;

    AppUpdater(Activity activity) {
        this.activity = activity;
        // The preferences file holds only updater keys, which is why clearPendingFiles can wipe
        // the whole file.
        this.preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Drop a cached APK whose version is already installed.
        removeInstalledPendingUpdate();
    }

    void checkForUpdates() {
        if (checkStarted) return;
        checkStarted = true;
        executor.execute(() -> {
            try {
                RemoteUpdate update = fetchMetadata();
                // The dialog is posted only when UpdatePackagePolicy approves the remote version
                // code against the installed one.
                if (isNewerThanInstalled(update)) {
                runOnUiThreadIfAlive(() -> showAvailableUpdateDialog(update));
                }
            } catch (Exception ignored) {
                // Update checks are opportunistic; failures are ignored.
            }
        });
    }

    /**
     * Does nothing unless the activity is alive, a pending flag was saved by
     * requestInstallPermissionOrLaunch, install permission is now granted and the stored metadata
     * is complete. The cached file is then fully revalidated rather than trusted.
     */
    void resumePendingInstall() {
        if (!isActivityAlive()) return;
        if (!preferences.getBoolean(KEY_PENDING_INSTALL, false)) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) return;
        RemoteUpdate update = pendingRemoteUpdate();
        if (update == null) return;
        verifyAndLaunchInstaller(update);
    }

    /**
     * The flag is set first so running work sees it at its next check. Disconnecting unblocks a
     * pending read, and shutdownNow interrupts the worker. The executor accepts no tasks
     * afterwards, so the instance cannot be reused.
     */
    void destroy() {
        destroyed = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
        executor.shutdownNow();
    }

    private RemoteUpdate fetchMetadata() throws IOException {
        HttpURLConnection connection = openNoRedirect(METADATA_URL, "application/json");
        try {
            requireHttpOk(connection, "Update metadata");
            // The response body is capped at 64 KiB (65,536 bytes) before parsing. An oversized
            // advertised APK is rejected here, so no dialog is offered.
            String raw = readLimited(connection.getInputStream(), 64L * 1024L);
            RemoteUpdate update = UpdateMetadataParser.parse(raw);
            if (update.getSize() > MAX_APK_SIZE) {
                throw new IOException("APK is too large");
            }
            return update;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * The positive button starts the download. Dismissing does nothing, and since checkStarted
     * stays true the offer is not repeated by this instance.
     */
    private void showAvailableUpdateDialog(RemoteUpdate update) {
        if (!isActivityAlive()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление")
                .setMessage("Установить новую версию «Первоцвет» " + update.getVersionName() + "?")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Обновить", (dialog, which) -> downloadAndInstall(update))
                .setCancelable(true)
                .show();
    }

    private void downloadAndInstall(RemoteUpdate update) {
        if (!isActivityAlive() || downloadInProgress) return;
        downloadInProgress = true;
        Toast.makeText(activity, "Скачиваем обновление…", Toast.LENGTH_SHORT).show();
        executor.execute(() -> {
            try {
                File target = pendingApkFile();
                // A file left from an earlier attempt is reused only if it passes full validation.
                // Otherwise it is downloaded again and validated again, because downloadApk checks
                // only size and hash, not package name, version or signer.
                if (!target.isFile() || !candidateIsValid(target, update)) {
                    downloadApk(update, target);
                    if (!candidateIsValid(target, update)) {
                        throw new SecurityException("Downloaded APK failed validation");
                    }
                }
            // Metadata is persisted only after the file has been validated. The pending-install
            // flag is written as false here and set to true later only if permission is missing.
            savePending(update);
            runOnUiThreadIfAlive(() -> requestInstallPermissionOrLaunch(update));
            } catch (Exception e) {
                // Any failure, including cancellation from destroy, wipes the preferences and both
                // files, so a partial or rejected download never remains.
                clearPendingFiles();
                runOnUiThreadIfAlive(() -> Toast.makeText(activity,
                        "Не удалось безопасно скачать обновление",
                        Toast.LENGTH_LONG).show());
            } finally {
                downloadInProgress = false;
            }
        });
    }

    /**
     * Writes to a sibling ".tmp" file and renames it onto the target only after the byte count and
     * SHA-256 match. The target path therefore holds either nothing or a fully hashed file.
     */
    private void downloadApk(RemoteUpdate update, File target) throws IOException {
        requireAllowedApkUrl(update.getApkUrl());
        File parent = target.getParentFile();
        // The parent is the private "updates" directory, created on demand.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Cannot create private update directory");
        }
        File temporary = new File(parent, target.getName() + ".tmp");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Cannot clear temporary APK");
        }
        HttpURLConnection connection = openNoRedirect(update.getApkUrl(), APK_MIME);
        try {
            requireHttpOk(connection, "APK download");
            // A Content-Length of -1 (unknown) or 0 skips this check; the streamed count below
            // still enforces the exact size.
            long declared = connection.getContentLengthLong();
            if (declared > 0 && declared != update.getSize()) {
                throw new IOException("APK Content-Length mismatch");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    throwIfCancelled();
                    total += count;
                    // Fails on the read that crosses the limit, before that chunk is written. For
                    // example, with 10,000,000 advertised bytes, a server that sends more stops as
                    // soon as the running total passes 10,000,000.
                    if (total > update.getSize() || total > MAX_APK_SIZE) {
                        throw new IOException("APK exceeds advertised size");
                    }
                    output.write(buffer, 0, count);
                }
                // Flushes the data to the device before it is hashed and renamed.
                output.getFD().sync();
                // A body shorter than advertised is caught only here, after the stream ends.
                if (total != update.getSize()) {
                    throw new IOException("APK size mismatch");
                }
            }
            // The hash is taken from the bytes written to disk, not from the network stream. The
            // comparison ignores case because the local digest is lowercase hex.
            try (InputStream hashInput = new FileInputStream(temporary)) {
                if (!update.getSha256().equalsIgnoreCase(sha256Cancellable(hashInput))) {
                    throw new SecurityException("APK SHA-256 mismatch");
                }
            }
            // The old target is removed before the rename; if either step fails, the download is
            // abandoned.
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace pending APK");
            }
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot publish pending APK atomically");
            }
        } finally {
            closeConnection(connection);
            // Runs on every path; after a successful rename the temporary file no longer exists
            // and nothing is deleted.
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * Without permission, the pending flag is saved before the dialog, so after the user grants
     * access in settings, resumePendingInstall can continue. This branch never launches the
     * installer itself.
     */
    private void requestInstallPermissionOrLaunch(RemoteUpdate update) {
        if (!isActivityAlive()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            preferences.edit().putBoolean(KEY_PENDING_INSTALL, true).apply();
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешите установку")
                    .setMessage("Android один раз попросит разрешить установку обновлений для приложения «Первоцвет».")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Разрешить", (dialog, which) -> {
                        try {
                            // The package URI makes the settings screen open this app's own
                            // install-sources toggle.
                            Intent settings = new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(settings);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity,
                                    "Не удалось открыть системные настройки Android",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .show();
            return;
        }
        verifyAndLaunchInstaller(update);
    }

    /**
     * Revalidates on the worker thread just before launching, because the file may have sat in
     * storage since the download, even across restarts. On failure the cached state is wiped, so
     * the user must download again.
     */
    private void verifyAndLaunchInstaller(RemoteUpdate update) {
        executor.execute(() -> {
            try {
                File apk = pendingApkFile();
                if (!candidateIsValid(apk, update)) {
                    throw new SecurityException("Pending APK changed after validation");
                }
                runOnUiThreadIfAlive(() -> launchInstaller(apk));
            } catch (Exception e) {
                clearPendingFiles();
                runOnUiThreadIfAlive(() -> Toast.makeText(activity,
                        "Файл обновления не прошёл повторную проверку",
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    private void launchInstaller(File apk) {
        if (!isActivityAlive()) return;
        // The installer gets a FileProvider content URI with a read grant, since the file lives in
        // app-private storage.
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When a system installer is found, the intent is pinned to it; otherwise it stays
        // implicit and Android chooses a handler.
        ResolveInfo system = findSystemInstaller(intent);
        if (system != null) {
            intent.setComponent(new ComponentName(
                    system.activityInfo.packageName,
                    system.activityInfo.name));
        }
        try {
            // The installer result is not observed; the next launch removes the
            // cached APK once this versionCode is installed.
            preferences.edit().putBoolean(KEY_PENDING_INSTALL, false).apply();
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            preferences.edit().putBoolean(KEY_PENDING_INSTALL, true).apply();
            Toast.makeText(activity,
                    "Системный установщик Android не найден",
                    Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private ResolveInfo findSystemInstaller(Intent intent) {
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> handlers = Build.VERSION.SDK_INT >= 33
                ? pm.queryIntentActivities(intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY))
                : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo handler : handlers) {
            int flags = handler.activityInfo.applicationInfo.flags;
            if ((flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Runs the cheapest checks first: size, then full SHA-256, then parsing the archive. A
     * mismatch returns false, while an unreadable archive, a missing installed package or a
     * cancellation throws. If metadata says version 42 and the archive reports 41, the result is
     * false before the policy is consulted. Only a READY decision counts as valid.
     */
    private boolean candidateIsValid(File apk, RemoteUpdate update) throws Exception {
        if (!apk.isFile() || apk.length() != update.getSize()) return false;
        try (InputStream input = new FileInputStream(apk)) {
            if (!update.getSha256().equalsIgnoreCase(sha256Cancellable(input))) return false;
        }
        PackageInfo current = packageInfoForInstalledApp();
        PackageInfo candidate = packageInfoForArchive(apk);
        long candidateCode = longVersionCode(candidate);
        if (candidateCode != update.getVersionCode()) return false;
        UpdatePackagePolicy.Decision decision = UpdatePackagePolicy.evaluate(
                longVersionCode(current),
                candidateCode,
                activity.getPackageName(),
                candidate.packageName,
                signerHash(current),
                signerHash(candidate));
        return decision == UpdatePackagePolicy.Decision.READY;
    }

    private boolean isNewerThanInstalled(RemoteUpdate update)
            throws PackageManager.NameNotFoundException {
        // True when the policy approves the remote version code against the installed one.
        return UpdatePackagePolicy.shouldDownload(
                longVersionCode(packageInfoForInstalledApp()),
                update.getVersionCode());
    }

    private void savePending(RemoteUpdate update) {
        // All fields go through one editor and one apply, so they are written together.
        preferences.edit()
                .putString(KEY_APK_URL, update.getApkUrl())
                .putString(KEY_SHA256, update.getSha256())
                .putLong(KEY_SIZE, update.getSize())
                .putLong(KEY_UPDATED_AT, update.getUpdatedAt())
                .putLong(KEY_PENDING_VERSION, update.getVersionCode())
                .putString(KEY_PENDING_VERSION_NAME, update.getVersionName())
                .putBoolean(KEY_PENDING_INSTALL, false)
                .apply();
    }

    /**
     * Rebuilds the update from preferences, returning null when version, URL, hash or size is
     * missing or not positive, as after clearPendingFiles. Version name and updatedAt may come
     * back as defaults.
     */
    private RemoteUpdate pendingRemoteUpdate() {
        long version = preferences.getLong(KEY_PENDING_VERSION, 0);
        String apkUrl = preferences.getString(KEY_APK_URL, "");
        String sha = preferences.getString(KEY_SHA256, "");
        long size = preferences.getLong(KEY_SIZE, 0);
        String name = preferences.getString(KEY_PENDING_VERSION_NAME, "");
        if (version <= 0 || apkUrl.isEmpty() || sha.isEmpty() || size <= 0) return null;
        return new RemoteUpdate(apkUrl, version, name, sha, size,
                preferences.getLong(KEY_UPDATED_AT, 0));
    }

    /**
     * A single fixed path, so only one cached update exists at a time.
     */
    private File pendingApkFile() {
        return new File(new File(activity.getFilesDir(), "updates"),
                "alritro-update.apk");
    }

    private void removeInstalledPendingUpdate() {
        RemoteUpdate pending = pendingRemoteUpdate();
        if (pending == null) return;
        try {
            long installed = longVersionCode(packageInfoForInstalledApp());
            // The cache is cleared when the policy rejects the pending code against the installed
            // one. If the app's own package info cannot be read, the state is left untouched.
            if (!UpdatePackagePolicy.shouldDownload(installed, pending.getVersionCode())) {
                clearPendingFiles();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private void clearPendingFiles() {
        // Clears the whole preferences file, not just the pending keys. Failed file deletions are
        // ignored.
        preferences.edit().clear().apply();
        File apk = pendingApkFile();
        File temp = new File(apk.getParentFile(), apk.getName() + ".tmp");
        apk.delete();
        temp.delete();
    }

    private HttpURLConnection openNoRedirect(String url, String accept) throws IOException {
        // Cancellation is checked before opening and again after registering the connection. If
        // destroy ran in between, it may have disconnected an older or null value, so this
        // connection is closed here instead.
        throwIfCancelled();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "AlritroAndroidUpdater/0.9");
        // Redirects are not followed.
        connection.setInstanceFollowRedirects(false);
        activeConnection = connection;
        if (destroyed) {
            closeConnection(connection);
            throw new InterruptedIOException("Updater destroyed");
        }
        return connection;
    }

    private static void requireHttpOk(HttpURLConnection connection, String label)
            throws IOException {
        // Only exactly 200 passes; 204, 206 and redirects all throw with the label and status.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(label + " HTTP " + status);
        }
    }

    private static void requireAllowedApkUrl(String url) throws IOException {
        // The allowlist check happens before any connection to the APK URL is opened.
        if (!UpdateMetadataParser.isAllowedApkUrl(url)) {
            throw new IOException("APK URL is outside the allowlist");
        }
    }

    /**
     * The stream is closed by try-with-resources. Bytes are counted before they are appended, so
     * the buffer never holds more than maxBytes. The result is decoded as UTF-8.
     */
    private String readLimited(InputStream input, long maxBytes) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            long total = 0;
            int count;
            while ((count = source.read(buffer)) != -1) {
                throwIfCancelled();
                total += count;
                if (total > maxBytes) {
                    throw new IOException("Response is too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest; the caller owns and closes the
     * stream.
     */
    private String sha256Cancellable(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                throwIfCancelled();
                digest.update(buffer, 0, count);
            }
            byte[] bytes = digest.digest();
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // Masking with 0xff keeps negative bytes to two digits, for example -1 becomes
                // "ff".
                result.append(String.format("%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    private void runOnUiThreadIfAlive(Runnable action) {
        // Checked here and again inside the posted action, since the activity can finish between
        // posting and running.
        if (destroyed) return;
        activity.runOnUiThread(() -> {
            if (isActivityAlive()) action.run();
        });
    }

    private boolean isActivityAlive() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void throwIfCancelled() throws InterruptedIOException {
        // Also catches the interrupt from shutdownNow, turning it into an InterruptedIOException
        // that callers handle like other I/O failures.
        if (destroyed || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Updater task cancelled");
        }
    }

    private void closeConnection(HttpURLConnection connection) {
        // The shared field is cleared only if it still points at this connection, so a newer one
        // stays reachable by destroy.
        if (activeConnection == connection) activeConnection = null;
        connection.disconnect();
    }

    @SuppressWarnings("deprecation")
    private PackageInfo packageInfoForInstalledApp() throws PackageManager.NameNotFoundException {
        // API 28 and later use signing-certificate data; older versions fall back to the legacy
        // signatures field.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags);
    }

    @SuppressWarnings("deprecation")
    private PackageInfo packageInfoForArchive(File apk) throws IOException {
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = activity.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // A null archive result becomes an IOException, so candidateIsValid propagates it and the
        // caller's catch clears the cache.
        if (info == null) throw new IOException("Cannot read APK package info");
        return info;
    }

    private static long longVersionCode(PackageInfo info) {
        // On API 28 and later the long code includes the major part; earlier versions have only
        // the int code.
        if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
        return info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static String signerHash(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) return "";
            // With multiple signers the current content signers are used; otherwise the
            // certificate history is used. In both cases only the first entry is hashed.
            signatures = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        // Returns an empty string when no signer data is available, and UpdatePackagePolicy
        // receives that string as-is.
        if (signatures == null || signatures.length == 0) return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(signatures[0].toByteArray());
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format("%02x", value & 0xff));
        }
        return result.toString();
    }
}
