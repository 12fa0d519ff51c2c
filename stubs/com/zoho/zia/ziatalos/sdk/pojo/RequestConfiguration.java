// Stand-in for the Talos SDK's request configuration (not available here): the read timeout, in ms.
package com.zoho.zia.ziatalos.sdk.pojo;

public class RequestConfiguration {

    private final int readTimeout;

    public RequestConfiguration(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
