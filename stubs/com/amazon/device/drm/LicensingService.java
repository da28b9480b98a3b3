/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

/** Has no licence server behind it: every check is refused, later, on the main thread. */
public final class LicensingService {
    public static void verifyLicense(Context context, LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(
                new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }

    public static String getAppstoreSDKMode() {
        return AppstoreSDKModes.SANDBOX.name();
    }
}
