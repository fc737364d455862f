// Stand-in for the OpenInstall SDK's OpData: channel code and bind data of an install or wake-up.
package io.openinstall.api;

public final class OpData {

    private final String channelCode;
    private final String bindData;

    public OpData(String channelCode, String bindData) {
        this.channelCode = channelCode;
        this.bindData = bindData;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getBindData() {
        return bindData;
    }

    @Override
    public String toString() {
        return "OpData{channelCode='" + channelCode + "', bindData='" + bindData + "'}";
    }
}
