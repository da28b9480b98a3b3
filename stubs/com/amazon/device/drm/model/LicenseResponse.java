/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.drm.model;

public final class LicenseResponse {
    public enum RequestStatus { NOT_LICENSED }

    private final RequestStatus requestStatus;

    public LicenseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
