/*
 * Stand-in for xUtils' ResponseStream (com.lidroid.xutils.http): the reply body of
 * HttpUtils.sendSync, already read as UTF-8 text.
 */
package com.lidroid.xutils.http;

public class ResponseStream {

    private final String body;

    public ResponseStream(String body) {
        this.body = body;
    }

    public String readString() {
        return body;
    }
}
