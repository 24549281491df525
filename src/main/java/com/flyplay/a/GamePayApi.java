/*
 * Callback interfaces a game passes to PayManager. The extended pay callback also hears that
 * payment began and gets its transaction id, both before the result. The others answer item lists
 * and single items.
 */
package com.flyplay.a;

import java.util.List;

/**
 * The callbacks a game implements and hands to PayManager. Every one of them is called on the
 * main thread.
 */
public class GamePayApi {
    public interface PayCallback {
        void onResult(int code, String message);
    }

    public interface PayCallbackEx extends PayCallback {
        void onPaymentBegan();

        void onPaymentTRX(String trxId);
    }

    public interface ListPayItemsCallback {
        void onResult(List<GamePayItem> items);
    }

    public interface GetPayItemCallback {
        void onResult(GamePayItem item);
    }
}
