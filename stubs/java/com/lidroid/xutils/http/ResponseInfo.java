/*
 * Stand-in for xUtils' ResponseInfo (com.lidroid.xutils.http): the status and body of a
 * successful reply, handed to RequestCallBack.onSuccess.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;
    public final int statusCode;

    public ResponseInfo(int statusCode, T result) {
        this.statusCode = statusCode;
        this.result = result;
    }
}
