// Stand-in for the LINE SDK's LineIdToken: only the raw ID token string.
package com.linecorp.linesdk;

public final class LineIdToken {

    private final String rawString;

    public LineIdToken(String rawString) {
        this.rawString = rawString;
    }

    public String getRawString() {
        return rawString;
    }

    @Override
    public String toString() {
        return rawString;
    }
}
