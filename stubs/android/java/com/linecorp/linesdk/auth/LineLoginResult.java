// Stand-in for the LINE SDK's LineLoginResult: outcome of a login with token and profile.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;

public final class LineLoginResult {

    private final LineApiResponseCode responseCode;
    private final LineIdToken lineIdToken;
    private final String nonce;
    private final LineProfile lineProfile;
    private final LineCredential lineCredential;

    LineLoginResult(LineApiResponseCode responseCode, LineIdToken lineIdToken, String nonce,
            LineProfile lineProfile, LineCredential lineCredential) {
        this.responseCode = responseCode;
        this.lineIdToken = lineIdToken;
        this.nonce = nonce;
        this.lineProfile = lineProfile;
        this.lineCredential = lineCredential;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineIdToken getLineIdToken() {
        return lineIdToken;
    }

    public String getNonce() {
        return nonce;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }

    public LineCredential getLineCredential() {
        return lineCredential;
    }
}
