/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
