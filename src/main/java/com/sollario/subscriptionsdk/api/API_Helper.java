/*
 * One process-wide static flag; the Amazon billing tests expect startup to reset it to false.
 */
package com.sollario.subscriptionsdk.api;

public class API_Helper {
    public static boolean disableVerification;
}
