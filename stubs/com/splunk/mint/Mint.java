// Stand-in for the Splunk MINT crash-reporting service, which no registry here serves:
// the session is accepted and nothing is reported.
package com.splunk.mint;

import android.content.Context;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
