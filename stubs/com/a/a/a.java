// Stand-in for the obfuscated leak detector that MainApplication.onCreate calls as com.a.a.a. It
// runs no analysis process and installs no detector.
package com.a.a;

import android.app.Application;
import android.content.Context;

public class a {
    /** Whether this is the detector's own analysis process: never, as the stand-in runs none. */
    public static boolean a(Context context) {
        return false;
    }

    /** Installs nothing. */
    public static void a(Application application) {
    }
}
