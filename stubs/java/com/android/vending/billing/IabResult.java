// Stand-in for the in-app billing helper's IabResult (com.android.vending.billing; Google Play's
// billing service is not part of this build). The callers use both the short names (a, a(), b())
// and the full ones (mResponse, isSuccess(), isFailure()); each short one is the same as its full one.
package com.android.vending.billing;

public class IabResult {
    /** The response code: 0 is success; -1005 means the user cancelled. Same as {@link #a}. */
    public final int mResponse;
    /** Same as {@link #mResponse}. */
    public final int a;
    private final String message;

    public IabResult(int response, String message) {
        this.mResponse = response;
        this.a = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /** isSuccess() */
    public boolean a() {
        return isSuccess();
    }

    /** isFailure() */
    public boolean b() {
        return isFailure();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + mResponse + ")";
    }
}
