/*
 * Holds one validated update description as UpdateMetadataParser builds it: the download URL,
 * version code and name, a lowercase hex SHA-256, the size, and an update time that is 0 when
 * absent. All fields are final and exposed only through getters.
 */
package ru.alritro.knowledge;

final class RemoteUpdate {
    private final String apkUrl;
    private final long versionCode;
    private final String versionName;
    private final String sha256;
    private final long size;
    private final long updatedAt;

    RemoteUpdate(String apkUrl, long versionCode, String versionName, String sha256, long size, long updatedAt) {
        this.apkUrl = apkUrl;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sha256 = sha256;
        this.size = size;
        this.updatedAt = updatedAt;
    }

    String getApkUrl() { return apkUrl; }
    long getVersionCode() { return versionCode; }
    String getVersionName() { return versionName; }
    String getSha256() { return sha256; }
    long getSize() { return size; }
    long getUpdatedAt() { return updatedAt; }
}
