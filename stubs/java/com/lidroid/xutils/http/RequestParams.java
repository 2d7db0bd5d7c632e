/*
 * Stand-in for xUtils' RequestParams (com.lidroid.xutils.http): the headers and the text body of
 * a request sent through HttpUtils.
 */
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<String[]> headers = new ArrayList<String[]>();
    private String bodyContent;

    public RequestParams() {
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void setBodyContent(String body) {
        this.bodyContent = body;
    }

    /** Name/value pairs in the order they were added. */
    public List<String[]> getHeaders() {
        return headers;
    }

    /** The body text, or null when none was set. */
    public String getBodyContent() {
        return bodyContent;
    }
}
