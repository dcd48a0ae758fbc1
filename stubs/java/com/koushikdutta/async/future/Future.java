// Stand-in for Ion's com.koushikdutta.async.future.Future (Ion is served only as an AAR).
// A result that comes later; the callback is told it on the main thread.
package com.koushikdutta.async.future;

public interface Future<T> {
    void setCallback(FutureCallback<T> callback);
}
