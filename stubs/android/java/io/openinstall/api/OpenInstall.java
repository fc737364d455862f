// Stand-in for the OpenInstall SDK (io.openinstall.api.OpenInstall): wake-up data come from the
// intent's data Uri and install params are kept locally, since the attribution server can't be had.
package io.openinstall.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class OpenInstall {

    private static final String PREFS_NAME = "openinstall";
    private static final String KEY_CHANNEL_CODE = "channelCode";
    private static final String KEY_BIND_DATA = "bindData";
    private static final OpenInstall INSTANCE = new OpenInstall();

    private static volatile Context appContext;

    private OpenInstall() {
    }

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static OpenInstall getInstance() {
        return INSTANCE;
    }

    /**
     * Delivers the intent's wake-up data: query parameter {@code channelCode} and the whole query
     * string as bind data. Returns false, without a callback, when the intent has no data Uri.
     */
    public boolean getWakeUp(Intent intent, ResultCallBack<OpData> cb) {
        Context context = appContext;
        if (context == null) {
            postError(cb);
            return false;
        }
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return false;
        }
        String channelCode = uri.isHierarchical() ? uri.getQueryParameter(KEY_CHANNEL_CODE) : null;
        String query = uri.getEncodedQuery();
        OpData data = new OpData(channelCode != null ? channelCode : "", query != null ? query : "");
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_CHANNEL_CODE)) {
            prefs.edit()
                    .putString(KEY_CHANNEL_CODE, data.getChannelCode())
                    .putString(KEY_BIND_DATA, data.getBindData())
                    .apply();
        }
        post(() -> cb.onResult(data));
        return true;
    }

    /** Delivers the recorded install params, or empty ones when none were recorded. */
    public void getInstallParam(ResultCallBack<OpData> cb) {
        Context context = appContext;
        if (context == null) {
            postError(cb);
            return;
        }
        SharedPreferences prefs = prefs(context);
        OpData data = new OpData(prefs.getString(KEY_CHANNEL_CODE, ""),
                prefs.getString(KEY_BIND_DATA, ""));
        post(() -> cb.onResult(data));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void postError(ResultCallBack<OpData> cb) {
        post(() -> cb.onError(new OpError(-1, "not initialized")));
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
