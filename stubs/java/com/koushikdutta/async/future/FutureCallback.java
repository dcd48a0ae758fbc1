// Stand-in for Ion's com.koushikdutta.async.future.FutureCallback (Ion is served only as an AAR).
// Told the outcome of a request: (null, result) or (the exception, null).
package com.koushikdutta.async.future;

public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
