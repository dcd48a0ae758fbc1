// Stand-in for Ion's com.koushikdutta.ion.builder.Builders (Ion is served only as an AAR).
// B: a request that has been given its method and URL; U: one that also carries form body parameters.
package com.koushikdutta.ion.builder;

import com.koushikdutta.ion.future.ResponseFuture;

public interface Builders {
    interface Any {
        interface B {
            /** Adds a parameter to the form-encoded (application/x-www-form-urlencoded) body. */
            U setBodyParameter(String name, String value);

            /** Sends the request; the future gets the response body as text. */
            ResponseFuture<String> asString();
        }

        interface U extends B {
        }
    }
}
