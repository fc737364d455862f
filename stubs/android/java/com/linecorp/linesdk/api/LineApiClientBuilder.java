// Stand-in for the LINE SDK's LineApiClientBuilder: builds a client that answers from the
// credential kept for its channel by the last successful login result.
package com.linecorp.linesdk.api;

import android.content.Context;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.internal.CredentialStore;

public final class LineApiClientBuilder {

    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.channelId = channelId;
    }

    public LineApiClient build() {
        String id = channelId;
        return () -> {
            LineCredential credential = id == null ? null : CredentialStore.get(id);
            return credential != null
                    ? LineApiResponse.createAsSuccess(credential)
                    : LineApiResponse.createAsError(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR);
        };
    }
}
