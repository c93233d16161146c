/*
 * Receives the Result of one request, which is a Success, an Error or a TimeOut.
 */
package com.veldanix.promotion;

public interface DownloadCallback<T> {
    void onComplete(Result<T> result);
}
