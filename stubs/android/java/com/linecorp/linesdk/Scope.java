// Stand-in for the LINE SDK's Scope: a login permission named by its code.
package com.linecorp.linesdk;

public final class Scope {

    public static final Scope OPENID_CONNECT = new Scope("openid");
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
