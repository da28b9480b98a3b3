package com.sollario.subscriptionsdk;

public class PS_SubscriptionManager {
    // True when the store runs in its sandbox (test) mode
    public static boolean SANDBOX;
}
