/* Stand-in for the Amazon Appstore SDK, which no registry serves: only what this project calls. */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
