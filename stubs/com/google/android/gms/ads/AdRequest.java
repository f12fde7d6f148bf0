// Stand-in for an AdMob ad request (com.google.android.gms.ads): built by AdRequest.Builder.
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
