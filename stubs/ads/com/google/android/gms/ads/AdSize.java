// Stand-in for the ads SDK's AdSize (the ads service is not rebuilt here): the one size the app names.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
