/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private Date cancelDate;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    // A subscription's term SKU is the SKU bought
    public String getTermSku() {
        return productType == ProductType.SUBSCRIPTION ? sku : null;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    /**
     * Setter exists only in this stub, for PurchasingService.cancel; the SDK's Receipt offers no
     * way to change its cancel date.
     */
    public void setCancelDate(Date cancelDate) {
        this.cancelDate = cancelDate;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku)
                    .put("productType", productType).put("termSku", getTermSku())
                    .put("cancelDate", cancelDate == null ? null : cancelDate.getTime());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
