/*
 * Turns update metadata JSON into a RemoteUpdate and rejects anything that breaks fixed rules on
 * URL, digest, version and size. Every such failure surfaces as one IllegalArgumentException with
 * the cause attached.
 */
package ru.alritro.knowledge;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateMetadataParser {
    private UpdateMetadataParser() {}

    static RemoteUpdate parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            String apkUrl = root.getString("apkUrl");
            long versionCode = root.getLong("versionCode");
            String versionName = root.getString("versionName");
            // Lowercased first, so an uppercase hex digest still passes the pattern below.
            String sha256 = root.getString("sha256").toLowerCase(Locale.ROOT);
            long size = root.getLong("size");
            long updatedAt = root.optLong("updatedAt", 0);
            if (!isAllowedApkUrl(apkUrl)) throw new IllegalArgumentException("Update URL must use company.example over HTTPS");
            if (!sha256.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid SHA-256");
            // The name must have a non-blank character, and its length limit counts any
            // surrounding spaces.
            if (versionCode <= 0 || versionName.trim().isEmpty() || versionName.length() > 64) {
                throw new IllegalArgumentException("Invalid version");
            }
            if (size <= 0) throw new IllegalArgumentException("Invalid update size");
            return new RemoteUpdate(apkUrl, versionCode, versionName, sha256, size, updatedAt);
        } catch (JSONException | IllegalArgumentException error) {
            // JSON errors and the rule checks above are wrapped alike, so callers catch a single
            // type.
            throw new IllegalArgumentException("Invalid update metadata", error);
        }
    }

    static boolean isAllowedApkUrl(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                && "company.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && "/alritro-app-update.php".equals(uri.getPath())
                && uri.getFragment() == null;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }
}
