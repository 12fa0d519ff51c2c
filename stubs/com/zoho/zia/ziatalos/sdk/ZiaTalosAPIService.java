// Stand-in for the Talos SDK's API service (not available here): execute sends the request over HTTP for real.
package com.zoho.zia.ziatalos.sdk;

import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import shaded.org.apache.http.HttpEntity;
import shaded.org.apache.http.HttpResponse;

public class ZiaTalosAPIService {

    public static HttpResponse execute(ZiaTalosHttpRequest request, RequestConfiguration configuration)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod(request.getHttpMethod().name());
        connection.setReadTimeout(configuration.getReadTimeout());
        connection.setRequestProperty("Content-Type", request.getContentType().toString());
        if (request.getData() != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getData().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] body = in == null ? new byte[0] : in.readAllBytes();
        // The status code read above is not kept: the returned response holds only the body,
        // whereas Apache's HttpResponse also exposes a status line.
        return new HttpResponse(new HttpEntity(body));
    }
}
