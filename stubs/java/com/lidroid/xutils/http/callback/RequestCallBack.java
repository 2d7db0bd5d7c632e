/*
 * Stand-in for xUtils' RequestCallBack (com.lidroid.xutils.http.callback): the result callbacks
 * of HttpUtils.send. onStart runs on the calling thread, the others on the main looper.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
