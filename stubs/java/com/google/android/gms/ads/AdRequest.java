// Stand-in for Google Mobile Ads (pre-20 API): a request carries nothing the placeholder ads need.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
