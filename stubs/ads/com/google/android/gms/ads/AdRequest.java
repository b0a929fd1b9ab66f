/*
 * Stand-in for the ad SDK's AdRequest: the ad network can't be reached here, so a request
 * carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
