/*
 * Decides whether a remote version is newer and whether a downloaded package may replace the
 * current one.
 */
package ru.alritro.knowledge;

final class UpdatePackagePolicy {
    enum Decision { READY, NO_UPDATE, WRONG_PACKAGE, WRONG_SIGNATURE }

    private UpdatePackagePolicy() {}

    /**
     * Only a strictly higher code counts, so an equal version is not an update.
     */
    static boolean shouldDownload(long currentVersionCode, long remoteVersionCode) {
        return remoteVersionCode > currentVersionCode;
    }

    static Decision evaluate(long currentVersionCode, long downloadedVersionCode, String expectedPackage,
            String downloadedPackage, String currentSignerHash, String downloadedSignerHash) {
        // The checks run in the order package, signer, version, so an older build with the wrong
        // signer reports WRONG_SIGNATURE. Hashes compare case-insensitively, and an empty current
        // hash never matches.
        if (expectedPackage == null || !expectedPackage.equals(downloadedPackage)) return Decision.WRONG_PACKAGE;
        if (currentSignerHash == null || currentSignerHash.isEmpty() || downloadedSignerHash == null
                || !currentSignerHash.equalsIgnoreCase(downloadedSignerHash)) {
            return Decision.WRONG_SIGNATURE;
        }
        if (!shouldDownload(currentVersionCode, downloadedVersionCode)) return Decision.NO_UPDATE;
        return Decision.READY;
    }
}
