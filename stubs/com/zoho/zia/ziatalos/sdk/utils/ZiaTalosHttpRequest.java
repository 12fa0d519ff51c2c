// Stand-in for the Talos SDK's request and its builder (not available here): only the members this project calls.
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.HttpMethod;

import shaded.org.apache.http.entity.ContentType;

public class ZiaTalosHttpRequest {

    private String url;
    private HttpMethod httpMethod;
    private ContentType contentType;
    private String data;

    public String getUrl() {
        return url;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getData() {
        return data;
    }

    public static class Builder {

        private final ZiaTalosHttpRequest request = new ZiaTalosHttpRequest();

        public Builder url(String url) {
            request.url = url;
            return this;
        }

        public Builder httpMethod(HttpMethod httpMethod) {
            request.httpMethod = httpMethod;
            return this;
        }

        public Builder contentType(ContentType contentType) {
            request.contentType = contentType;
            return this;
        }

        public Builder data(String data) {
            request.data = data;
            return this;
        }

        public ZiaTalosHttpRequest build() {
            return request;
        }
    }
}
