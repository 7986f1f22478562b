/*
 * Registers this device's push token with the push server in the background. sendToSSPushServer
 * reads the stored token and app id and builds the form fields with
 * fillBaseParametersForRegisterToSSPushServer. It then wraps a form POST to
 * "<base>/<appId>/subscribe/" in an SSPushRegisterTask and posts it to the main handler with a 100
 * ms delay. When the delay runs, the task executes on SSPush.sPushThreadExecutor. doInBackground
 * sends the request and reports the outcome through ResponseHandler, whose callback clears the
 * "dirty" flag on success.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOkHttpClient;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 백그라운드에서 PushService에 등록하도록 한다. 
 *
 */
class SSPushRegisterTask extends SSAsyncTask<Long, Long, Long> {
	static final String TAG = SSPush.TAG;

	/**
	 * The register URL is this base followed by "/" + appId + "/subscribe/", as built in
	 * sendToSSPushServer.
	 */
	static String PUSHAPI_BASE_URL = "https://push.vendor.example";

	private HashMap<String, String> mData = null;
	private String mUrl = "";
	private ResponseHandler mRes = null;

	/**
	 * Call this before execute. doInBackground calls the handler without a null check whenever
	 * data is set.
	 */
	public void setParam(String url, HashMap<String, String> data, ResponseHandler res) {
		mData = data;
		mUrl = url;
		mRes = res;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Long doInBackground(Long... params) {
		// With no data there is no request and no handler callback, so the caller never learns of
		// the outcome.
		if (mData == null) return null;
		Response response = null;
		try {
			FormBody.Builder builder = new FormBody.Builder();
			for (String key : mData.keySet()) {
				builder.add(key, mData.get(key));
			}

			OkHttpClient client = SSOkHttpClient.getSharedHttpClient();
			Request.Builder httpRequestBuilder = new Request.Builder().url(mUrl);
			httpRequestBuilder.post(builder.build());
			response = client.newCall(httpRequestBuilder.build()).execute();

			// The handler runs on the executor thread before the finally block closes the
			// response, so it must read the response before it returns. If the handler throws, the
			// catch block calls it a second time with false and null.
			mRes.handleResponse(response.isSuccessful(), response);
		} catch (Exception e) {
			SSLog.e(TAG, "", e);
			try {
				mRes.handleResponse(false, null);
			} catch (Exception ex) {
			}
		} finally {
			// Closing here frees the connection on both success and failure. The response must not
			// be used after doInBackground ends.
			if (response != null) response.close();
		}
		return null;
	}

	public interface ResponseHandler {
		public void handleResponse (boolean isSuccess, Response response);
	}

	/**
	 * Push Service 등록을 위한 기본 파라미터 채우기
	 */
	static HashMap<String, String> fillBaseParametersForRegisterToSSPushServer (Context context, String method, String device_token) {
		HashMap<String, String> data = new HashMap<String, String>();

		// 공통 정보
		data.put("method", method);
		data.put("language", SSPushPref.getPref(context, "language"));
		data.put("country", SSPushPref.getPref(context, "country"));
		data.put("timezone", SSPushPref.getPref(context, "timezone"));
		data.put("devicetoken", device_token);
		data.put("deviceuid", SSPushPref.getPref(context, "device_uid"));
		data.put("appversion", SSPushPref.getPref(context, "app_version"));
		data.put("devicename", SSPushPref.getPref(context, "device_name"));
		data.put("devicemodel", SSPushPref.getPref(context, "device_model"));
		data.put("deviceversion", SSPushPref.getPref(context, "device_version"));
		// The same subscribe call serves both opt-in and opt-out: "active" when remote
		// notifications are enabled, "uninstalled" otherwise.
		if (SSPush.isRemotePushNotiEnabled(context)) {
			data.put("status", "active");
		} else {
			data.put("status", "uninstalled");
		}

		return data;
	}

	private static Runnable sPendingRunnable = null;

	/**
	 * wrapper to sendToSSPushServer, 비동기로 부를 수 있게.
	 */
	public synchronized static void sendToSSPushServer (final Context context, final String method, final String device_token_pref) {
		final String device_token = SSPushPref.getPref(context, device_token_pref);
		final String appId = SSPush.getAppId(context);

		// Without a token or app id the URL or form would be incomplete, so nothing is scheduled.
		if (TextUtils.isEmpty(device_token) || TextUtils.isEmpty(appId)) {
			SSLog.e(TAG, "sendToSSPushServer : deviceToken or appid is empty");
			return;
		}

		HashMap<String, String> data = fillBaseParametersForRegisterToSSPushServer(context, method, device_token);

		// make query url
		String query_url = PUSHAPI_BASE_URL + "/" + appId + "/subscribe/";

		final SSPushRegisterTask task = new SSPushRegisterTask();
		task.setParam(query_url, data, new SSPushRegisterTask.ResponseHandler() {
			public void handleResponse(boolean isSuccess, Response response) {
				if(isSuccess) {
					SSLog.e(TAG, "sendToSSPushServer request success");
					SSPushPref.setPrefBool(context, "dirty", false);	// 성공 시 dirty clear
					if (!SSPush.isRemotePushNotiEnabled(context)) {	// 푸시 수신 동의를 하지 않은 경우
						// After an opt-out is accepted, the stored token is cleared.
						SSPushPref.setPref(context, device_token_pref, "");	// 성공 시 device_token_pref clear 
					}
				} else {
					if (response != null) {
						SSLog.e(TAG, "sendToSSPushServer request error: errorCode = " + response.code());
					}
				}
			}
		});

		// Only the most recent request within 100 ms is sent. For example, two calls 50 ms apart
		// remove the first runnable, so only the second task executes. The method is synchronized
		// so that sPendingRunnable is swapped atomically.
		if (null != sPendingRunnable) {
			SSPush.gMainHandler.removeCallbacks(sPendingRunnable);
			sPendingRunnable = null;
		}
		sPendingRunnable = new Runnable() {
			@Override
			public void run() {
				task.execute(SSPush.sPushThreadExecutor, new Long[0]);
			}
		};
		SSPush.gMainHandler.postDelayed(sPendingRunnable, 100);
	}
}
