/*
 * Stand-in for xUtils' HttpRequest (com.lidroid.xutils.http.client): only its nested HttpMethod,
 * the request methods the app sends through HttpUtils.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
