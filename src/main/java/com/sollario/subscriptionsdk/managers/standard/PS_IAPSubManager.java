package com.sollario.subscriptionsdk.managers.standard;

public class PS_IAPSubManager {
    // The guid that subscription purchases are reported under
    public static final String APP_SUBSCRIPTION = "app_subscription";
}
