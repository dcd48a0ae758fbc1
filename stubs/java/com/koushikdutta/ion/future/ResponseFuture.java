// Stand-in for Ion's com.koushikdutta.ion.future.ResponseFuture (Ion is served only as an AAR).
// The future of an HTTP response body.
package com.koushikdutta.ion.future;

import com.koushikdutta.async.future.Future;

public interface ResponseFuture<T> extends Future<T> {
}
