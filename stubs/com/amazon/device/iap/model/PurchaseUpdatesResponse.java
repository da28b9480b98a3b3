/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, UserData userData, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    // The stand-in answers all updates at once
    public boolean hasMore() {
        return false;
    }
}
