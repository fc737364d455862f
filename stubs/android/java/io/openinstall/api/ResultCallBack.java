// Stand-in for the OpenInstall SDK's ResultCallBack: receives a result or an error.
package io.openinstall.api;

public interface ResultCallBack<T> {

    void onResult(T result);

    void onError(OpError error);
}
