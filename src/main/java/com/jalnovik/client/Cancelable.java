/*
 * Single-method handle that lets a caller stop a running operation.
 */
package com.jalnovik.client;

public interface Cancelable {
    void cancel();
}
