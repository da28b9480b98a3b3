/*
 * Empty class that PS_BillingManager.getGooglePurchaseHelper declares as its return type.
 */
package com.sollario.googlebilling;

public class GoogleBillingManager {
}
