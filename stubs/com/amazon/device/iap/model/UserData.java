/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
