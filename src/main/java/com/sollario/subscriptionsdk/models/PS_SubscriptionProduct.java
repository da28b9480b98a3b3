/*
 * Empty model type; obtainProducts returns a list of these.
 */
package com.sollario.subscriptionsdk.models;

public class PS_SubscriptionProduct {
}
