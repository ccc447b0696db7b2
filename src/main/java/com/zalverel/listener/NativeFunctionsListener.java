package com.zalverel.listener;

/**
 * Native buttons of web pages: plain buttons by type, and subscription buttons by SKU.
 */
public interface NativeFunctionsListener {
    void onHandleButton(String button);

    void onHandleSubscriptionButton(String sku);
}
