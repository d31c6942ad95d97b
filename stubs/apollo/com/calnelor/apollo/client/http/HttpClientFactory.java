/*
 * Stand-in for the platform's client library (com.calnelor.apollo), which no registry serves:
 * the HTTP client of the invoice platform's gateway, which picks the operation by the action
 * header.
 */
package com.calnelor.apollo.client.http;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientFactory {

    private final String url;
    private final String authentication;

    private HttpClientFactory(String url, String authentication) {
        this.url = url;
        this.authentication = authentication;
    }

    /**
     * A client for the gateway at url, or null when url is blank.
     */
    public static HttpClientFactory getHttpClientFactory(String url, String authentication) {
        return url == null || url.isBlank() ? null : new HttpClientFactory(url, authentication);
    }

    /**
     * Posts body to url + path with the headers Authentication, action and the given ones, and
     * returns the reply body; throws when the post fails or the status is not 2xx.
     */
    public String post(String action, Map<String, String> headers, String body, String path) throws IOException {
        HttpPost httpPost = new HttpPost(url + (path == null ? "" : path));
        httpPost.setHeader("Authentication", authentication);
        httpPost.setHeader("action", action);
        headers.forEach(httpPost::setHeader);
        httpPost.setEntity(new StringEntity(body, "UTF-8"));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(httpPost)) {
            int status = response.getStatusLine().getStatusCode();
            String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status / 100 != 2) {
                throw new IOException("platform answered " + status + ": " + reply);
            }
            return reply;
        }
    }
}
