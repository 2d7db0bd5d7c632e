/*
 * Sends real requests through XutilsHttpClient to the test server and records the callbacks in
 * Recorder. It checks that success and failure both arrive on the main thread, and that a reply
 * arrives in the app's envelope. That envelope has the status in M and the data in J.
 */
package com.zensavia.readingclub.network;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.utils.JsonUtil;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class XutilsHttpClientTest extends AppTestBase {

	/** What one request reported, and on which thread. */
	private static class Recorder extends RequestCallBack<String> {
		/**
		 * Written by the callbacks and read by waitFor on the test thread; done is true once
		 * result or error is set.
		 */
		boolean started;
		String result;
		HttpException error;
		Thread thread;

		@Override
		public void onStart() {
			started = true;
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			result = responseInfo.result;
			thread = Thread.currentThread();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			this.error = error;
			thread = Thread.currentThread();
		}

		/**
		 * A success whose result is null leaves this false, so waitFor runs until its limit.
		 */
		boolean done() {
			return result != null || error != null;
		}
	}

	@Test
	public void postReplyReachesOnSuccessOnTheMainThreadInTheAppsEnvelope() throws Exception {
		JsonObject json = new JsonObject();
		// Third-party sign-in fields, serialized to text and sent as the envelope's J string with
		// C set to 0.
		json.addProperty("ThirdType", 3);
		json.addProperty("ThirdId", "wx-1");
		json.addProperty("UserName", "小明");
		JsonObject jO = new JsonObject();
		jO.addProperty("J", json.toString());
		jO.addProperty("C", 0);
		final Recorder r = new Recorder();

		XutilsHttpClient.sendHttpJson(MyApplication.getApplication(), HttpRequest.HttpMethod.POST,
				"http://www.bookapp.example:83/UserService.svc/ThirdLogin", jO.toString(), r);
		// onStart has already run by the time sendHttpJson returns, so the start is reported
		// synchronously.
		assertTrue(r.started);
		waitFor(r::done);

		assertNull(r.error);
		// Success is delivered on the main looper's thread and not on the request's worker thread.
		assertSame(Looper.getMainLooper().getThread(), r.thread);
		Map<String, Object> map = JsonUtil.jsonToMap(r.result);
		// Prefixing with "" gives "1001" whether M was parsed as a number or a string.
		assertEquals("1001", "" + map.get("M"));
		// J is itself JSON text and is parsed a second time; a positive "a" in it is the new
		// user's id.
		Map<String, Object> userInfo = JsonUtil.jsonToMap("" + map.get("J"));
		assertTrue(JsonUtil.getItemInt(userInfo, "a") > 0);
		assertEquals("小明", JsonUtil.getItemString(userInfo, "userName"));
	}

	@Test
	public void serverErrorReachesOnFailureWithItsStatus() throws Exception {
		final Recorder r = new Recorder();

		XutilsHttpClient.sendHttpJson(MyApplication.getApplication(), HttpRequest.HttpMethod.GET,
				"http://www.bookapp.example:83/Reading.svc/noSuchMethod/1", new JsonObject().toString(), r);
		waitFor(r::done);

		assertNull(r.result);
		// The HTTP status arrives as the exception code of the error passed to onFailure.
		assertEquals(404, r.error.getExceptionCode());
		assertSame(Looper.getMainLooper().getThread(), r.thread);
	}
}
