// Stand-in for the LINE SDK's LineLoginApi: builds a stub login Intent and reads the login result
// from the returned Intent's extras.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.internal.CredentialStore;
import java.util.ArrayList;
import java.util.List;

public final class LineLoginApi {

    private static final String ACTION_LOGIN = "com.linecorp.linesdk.stub.LOGIN";

    private LineLoginApi() {
    }

    /** Returns an Intent with action "com.linecorp.linesdk.stub.LOGIN" and extras channelId and scopes. */
    public static Intent getLoginIntent(Context context, String channelId,
            LineAuthenticationParams params) {
        List<String> codes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            codes.add(scope.getCode());
        }
        return new Intent(ACTION_LOGIN)
                .putExtra("channelId", channelId)
                .putExtra("scopes", String.join(" ", codes));
    }

    /**
     * Reads the result; CANCEL when there is no intent or no access_token extra. On success the
     * credential is kept for the channel so that LineApiClient.verifyToken() answers with it.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String accessToken = intent == null ? null : intent.getStringExtra("access_token");
        if (accessToken == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, null, null);
        }
        LineCredential credential = new LineCredential(new LineAccessToken(accessToken));
        String channelId = intent.getStringExtra("channelId");
        if (channelId != null) {
            CredentialStore.put(channelId, credential);
        }
        String idToken = intent.getStringExtra("id_token");
        String pictureUrl = intent.getStringExtra("picture_url");
        LineProfile profile = new LineProfile(
                intent.getStringExtra("user_id"),
                intent.getStringExtra("display_name"),
                pictureUrl != null ? Uri.parse(pictureUrl) : null,
                intent.getStringExtra("status_message"));
        return new LineLoginResult(LineApiResponseCode.SUCCESS,
                idToken != null ? new LineIdToken(idToken) : null,
                intent.getStringExtra("nonce"),
                profile,
                credential);
    }
}
