/*
 * Notified once coins have been deducted and the success notice dismissed.
 */
package com.my.ttsyyhc.bl.coin;

public interface PurchaseCallback {
    void onPurchaseConfirmed();
}
