/*
 * Runs HTTP requests through one shared Apache HttpClient backed by a pooling connection manager.
 * It returns the whole response body as bytes only for a 200 status, and throws an unchecked
 * exception for any other status.
 */
package com.alritec.xfriend.utils;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
    private static final String LOG_TAG="HTTP_UTIL";
    
    private static CloseableHttpClient httpClient;
    
    static {
        httpClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager()).build();
    }
    
    /**
     * The response is closed in the finally block on both success and failure, which releases its
     * pooled connection for reuse.
     */
    public static byte[] performRequest(HttpRequestBase request) throws ClientProtocolException, IOException {
        CloseableHttpResponse response = httpClient.execute(request);
        try {
            // Any status other than 200 is treated as an error, including other 2xx codes such as
            // 204.
            if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG,"服务器返回不正确的状态码");
                throw new UnexpectedStatusCodeException();
            }
            
            return EntityUtils.toByteArray(response.getEntity());
        } finally {
            response.close();
        }
    }
    
    /**
     * Unchecked, so callers are not forced to declare it alongside the IOException.
     */
    public static class UnexpectedStatusCodeException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
