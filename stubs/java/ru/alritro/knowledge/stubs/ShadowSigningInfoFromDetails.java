package ru.alritro.knowledge.stubs;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for the platform's SigningInfo(SigningDetails), which Robolectric leaves empty: the
 * certificates that the verifier read from an APK are kept, so getPackageArchiveInfo reports the
 * real signer.
 */
@Implements(value = SigningInfo.class, minSdk = 33)
public class ShadowSigningInfoFromDetails extends ShadowSigningInfo {
    @Implementation
    protected void __constructor__(SigningDetails details) {
        setSignatures(details.getSignatures());
        setPastSigningCertificates(details.getPastSigningCertificates());
    }
}
