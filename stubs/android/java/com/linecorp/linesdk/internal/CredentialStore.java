// Stand-in helper for the LINE SDK stand-in (no counterpart in the real SDK): the process-wide
// credentials by channel id, written by LineLoginApi and read by LineApiClient.verifyToken().
package com.linecorp.linesdk.internal;

import com.linecorp.linesdk.LineCredential;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CredentialStore {

    private static final Map<String, LineCredential> CREDENTIALS = new ConcurrentHashMap<>();

    private CredentialStore() {
    }

    public static void put(String channelId, LineCredential credential) {
        CREDENTIALS.put(channelId, credential);
    }

    public static LineCredential get(String channelId) {
        return CREDENTIALS.get(channelId);
    }
}
