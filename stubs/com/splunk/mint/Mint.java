// Stand-in for Splunk MINT's Mint (com.splunk.mint:mint): crash reporting, a service; it does nothing.
package com.splunk.mint;

import android.content.Context;

public final class Mint {
    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
