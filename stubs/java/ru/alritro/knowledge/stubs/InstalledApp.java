/*
 * Registers the app's own package as signed with the signer.p12 certificate, and adds a
 * system-flagged activity that opens APK files via ACTION_VIEW, in Robolectric's package manager.
 */
package ru.alritro.knowledge.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for what a device holds about installs, which Robolectric leaves out: the app installed
 * as signed with the build's test key, and a system package installer that opens APKs.
 */
public final class InstalledApp {
    public static final ComponentName SYSTEM_INSTALLER = new ComponentName(
            "com.android.packageinstaller", "com.android.packageinstaller.InstallStart");

    private InstalledApp() {}

    public static void setUp(Context context) throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {
                new Signature(UpdateServer.keyStore("signer.p12").getCertificate("signer").getEncoded())});
        packages.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing;

        ActivityInfo installer = packages.addActivityIfNotPresent(SYSTEM_INSTALLER);
        installer.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        packages.addIntentFilterForActivity(SYSTEM_INSTALLER, filter);
    }
}
