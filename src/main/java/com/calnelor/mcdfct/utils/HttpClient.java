package com.calnelor.mcdfct.utils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {
    private static final Logger log = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Posts body as UTF-8 JSON to url and returns the reply body, or null when the post fails or
     * the reply status is not 2xx.
     */
    public static String sendPost(String url, String body) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                int status = response.getStatusLine().getStatusCode();
                return status / 100 == 2 ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
            }
        } catch (Exception e) {
            log.error("post to {} failed", url, e);
            return null;
        }
    }
}
