// Stand-in for the LINE SDK's LineApiClient: only token verification.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;

public interface LineApiClient {

    LineApiResponse<LineCredential> verifyToken();
}
