// Stand-in for AgentWeb's AgentWebConfig: only the cache path helper.
package com.just.agentweb;

import android.content.Context;
import java.io.File;

public final class AgentWebConfig {

    private AgentWebConfig() {
    }

    /** Returns the absolute path of {@code <cacheDir>/agentweb-cache}, creating it if missing. */
    public static String getCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "agentweb-cache");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
