// Stand-in for Play billing's BillingResult (see BillingClient.kt in this folder). Java, because
// the app reads it both as properties (debugMessage) and through getters (getDebugMessage()).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
