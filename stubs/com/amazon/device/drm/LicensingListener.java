/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
    void onLicenseCommandResponse(LicenseResponse response);
}
