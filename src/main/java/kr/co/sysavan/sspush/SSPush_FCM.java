/*
 * Push client backed by Firebase Cloud Messaging. initialize_sspush records this class as the
 * active client and, when Play Services is available, starts token fetching.
 * doGetInstanceIdAndSendSSPushServer gets the instance-id token, stores it as "fcm_device_token",
 * and marks "dirty" when the stored value changes. registerToSSPushServer syncs Firebase topics
 * and the analytics opt-in property, then calls SSPushRegisterTask only when dirty. The shared
 * preferences "dirty", "register_cnt2" and "fcm_registered_topics" carry state between runs.
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSLog;

public class SSPush_FCM extends Activity implements ISSPushClient {

	private static final String TAG = SSPush.TAG + "_Google";

	private static final String SSPUSH_METHOD_NAME = "fcm";

	/**
	 * A change to "paid_user" re-runs token fetch and registration, which re-applies the topic set
	 * and adds or removes ss_paid_user.
	 */
	private SSAppProperty.SSAppPropertyOnChangeListener sAppPropertyOnChangeListener = new SSAppProperty.SSAppPropertyOnChangeListener() {
		@Override
		public void onChangedSSAppPropertyValue(Context context, String app_property_key, String old_value, String new_value) {
			if ("paid_user".equalsIgnoreCase(app_property_key)) {
				doGetInstanceIdAndSendSSPushServer(context);
			}
		}
	};

	public static final String ACTION_BROADCAST_FCM_TOKEN_CHANGED = "kr.co.sysavan.sspush.intent.TOKEN_CHANGED";
	
	public SSPush_FCM() {
	}

	@Override
	public void initialize_sspush(Context context, SSPushConfig config) {
		// The application context is kept because it is captured by async callbacks that outlive
		// any caller.
		context = context.getApplicationContext();

		SSPush.setPushClientClassName(context, SSPush_FCM.class.getName());

		// Check device for Play Services APK. 
		// If check succeeded, proceed with FCM registration.
		if (checkPlayServices(context)) {
			if (SSPush.isRemotePushNotiEnabled(context)) {
				// The listener is added only on the opt-in path.
				SSAppProperty.INSTANCE.addSSAppPropertyOnChangeListener(sAppPropertyOnChangeListener);

				registerPushService(context);
			} else {
				unregisterPushService(context);
			}
		} else {
			SSLog.e(TAG, "Google Play Service not available");
		}
	}

	public static String getFCMDeviceToken(Context context) {
		return SSPushPref.getPref(context, "fcm_device_token");
	}

	/* (non-Javadoc)
	 * @see kr.co.sysavan.sspush.ISSPushClient#registerPushService(android.content.Context)
	 */
	@Override
	public void registerPushService(Context context) {
		if (checkPlayServices(context)) {
			doGetInstanceIdAndSendSSPushServer(context);
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/* (non-Javadoc)
	 * @see kr.co.sysavan.sspush.ISSPushClient#unregisterPushService(android.content.Context)
	 */
	@Override
	public void unregisterPushService(Context context) {
		// Opt-out follows the same token path as registration.
		// fillBaseParametersForRegisterToSSPushServer then sends status "uninstalled", and
		// applyTopicsToFirebase drops the ss_appid_ topic.
		if (checkPlayServices(context)) {
			doGetInstanceIdAndSendSSPushServer(context);
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private static boolean checkPlayServices(Context context) {
		GoogleApiAvailability gInstance = GoogleApiAvailability.getInstance();
		int resultCode = gInstance.isGooglePlayServicesAvailable(context);
		return (resultCode == ConnectionResult.SUCCESS);
	}

	private synchronized void doGetInstanceIdAndSendSSPushServer (final Context context) {

		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				// On failure nothing is stored or sent. The next registerPushService call or
				// onNewToken event retries.
				if (!task.isSuccessful()) {
					Log.w(TAG, "getInstanceId failed", task.getException());
					return;
				}

				// Get new Instance ID token
				String pushClientToken = task.getResult().getToken();
				SSLog.d(TAG, "InstanceID(Registration ID=" + pushClientToken);

				if (TextUtils.isEmpty(pushClientToken)) return;


				// Dirty 설정 (Device Token 이 바뀌었을 경우)
				boolean dirty = SSPushPref.setPref(context, "fcm_device_token", pushClientToken);
				// The boolean from setPref is treated as "token changed". A changed token forces a
				// server send even between the periodic resends.
				if (dirty) {
					SSPushPref.setPrefBool(context, "dirty", true);
				}

				// 서버에 Device Token 을 등록
				registerToSSPushServer(context);

				// Device Token 이 바뀌었다면 브로드캐스트를 날려서 다른 모듈에 알려준다
				if (dirty) {
					// The broadcast is sent only after registerToSSPushServer has run, so
					// receivers see the new token already stored.
					Intent intent = new Intent(ACTION_BROADCAST_FCM_TOKEN_CHANGED);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}
		});

	}

	/* (non-Javadoc)
	 * @see kr.co.sysavan.sspush.ISSPushClient#registerToSSPushServer(android.content.Context)
	 */
	@Override
	public void registerToSSPushServer(final Context context) {
		applyTopicsToFirebase(context);

		applySSPushAgreedUserPropertyToFirebase(context);

		// 가끔씩 재전송하기 위한 코드. (10번에 한번)
		int registerCnt = SSPushPref.getPrefInt(context, "register_cnt2", -1);
		// The counter starts at -1, so the first call stores 0 and sets dirty. After that, calls
		// storing 10, 20 and so on resend even when the token is unchanged.
		SSPushPref.setPrefInt(context, "register_cnt2", ++registerCnt);
		if (registerCnt % 10 == 0) {
			SSPushPref.setPrefBool(context, "dirty", true);
		}

		// dirty 체크
		boolean dirty = SSPushPref.getPrefBool(context, "dirty", false);
		// The send path clears "dirty" only on a successful response, so failed sends are retried
		// on the next call.
		if (dirty) {
			SSPushRegisterTask.sendToSSPushServer(context, SSPUSH_METHOD_NAME, "fcm_device_token");
		}
	}

	/**
	 * Firebase Topics 적용하기.
	 */
	private void applyTopicsToFirebase (final Context context) {
		Locale lc = Locale.getDefault();
		if (lc == null) {
			lc = context.getResources().getConfiguration().locale;
		}

		TreeSet<String> topics = new TreeSet<String>();

		TimeZone tz = TimeZone.getDefault();

		String lc_language = lc.getLanguage().toLowerCase(Locale.US);
		// Legacy Java codes for Hebrew and Indonesian are mapped to "he" and "id", so the topic
		// names and list checks use current codes.
		if ("iw".equals(lc_language)) {
			lc_language = "he";
		} else if ("in".equals(lc_language)) {
			lc_language = "id";
		}
		String lc_country = lc.getCountry().toUpperCase(Locale.US);

		// Integer division truncates toward zero: +5:30 (19800000 ms) gives ss_tz_5, and -3:30
		// gives ss_tz_-3. DST is ignored because the raw offset is used.
		int rawOffsetHours = tz.getRawOffset() / 1000 / 3600;

		// For example, Korean in Korea at +9 h yields ss_tz_9, ss_lang_ko, ss_lang_cjk and
		// ss_country_KR, plus ss_appid_<package> if opted in.
		topics.add(String.format(Locale.US, "ss_tz_%d", rawOffsetHours));
		topics.add(String.format(Locale.US, "ss_lang_%s", lc_language));

		// 목록에 없는 언어는 ss_lang_etc 로 묶는다.
		if (!"zh,ko,de,ru,ms,es,en,vi,pt,ar,hi,id,ja,th,nl,fr,it,el".contains(lc_language)) {
			topics.add("ss_lang_etc");
		}

		if ("zh,ko,ja".contains(lc_language)) {
			topics.add("ss_lang_cjk");
		}

		if ("en,zh,es,pt".contains(lc_language)) {
			topics.add(String.format(Locale.US, "ss_lang_%s-%s", lc_language, lc_country));
		}

		if ("zh".equals(lc_language)) {
			// zh_CN, zh_SG: Simplified, 그 외: Traditional
			if (lc_country.equals("CN") || lc_country.equals("SG")) {
				topics.add("ss_lang_zh-Hans");
			} else {
				topics.add("ss_lang_zh-Hant");
			}
		}

		topics.add(String.format(Locale.US, "ss_country_%s", lc_country));

		if (!"TW,KR,DE,RU,MY,MX,US,VN,BR,ES,AE,GB,IN,ID,JP,CN,TH,HK,NL,FR,IT,GR".contains(lc_country)) {
			topics.add("ss_country_etc");
		}

		if (SSPush.isRemotePushNotiEnabled(context)) {
			topics.add("ss_appid_" + context.getPackageName());
		}

		boolean isPaidUser = SSAppProperty.isPaidUser(context);
		if (isPaidUser) {
			topics.add("ss_paid_user");
		}

		Log.i(TAG, "Topics for FCM : " + TextUtils.join(",", topics));


		// 구독에 성공한 것으로 저장된 topic 목록
		HashSet<String> exist_topics = new HashSet<String>(Arrays.asList(SSPushPref.getPref(context, "fcm_registered_topics").split(",")));
		// Splitting an empty preference yields one empty string, and this removal turns it into an
		// empty set.
		exist_topics.removeAll(Arrays.asList("", null));

		// 새 topic 들과 기존 구독했던 topic 들 간의 차집합을 구해서 unsubscribe 대상과 subscribe 대상 리스트를 작성한다.
		HashSet<String> topics_to_unsubscribe = new HashSet<String>(exist_topics);
		// Example: with {a,b} recorded and {b,c} wanted, a is unsubscribed, c is subscribed and b
		// is left as is.
		topics_to_unsubscribe.removeAll(topics);

		HashSet<String> topics_to_subscribe = new HashSet<String>(topics);
		topics_to_subscribe.removeAll(exist_topics);

		// 각 topic 요청의 완료 콜백에서 저장된 목록을 갱신할 때 동기화한다.
		final Object sync_object = new Object();
		// The lock object is created per call, so it only orders the read-modify-write of
		// "fcm_registered_topics" among callbacks started by this call.
		for (final String unsubscribe_topic : topics_to_unsubscribe) {
			try {
				FirebaseMessaging.getInstance().unsubscribeFromTopic(unsubscribe_topic).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (!task.isSuccessful()) {
							Log.e(TAG, "Unsubscribe Topic failed : " + unsubscribe_topic);
							return;
						}

						synchronized (sync_object) {
							// Each callback re-reads the stored list so that other completed
							// updates are kept. A failed request leaves the list unchanged, and
							// the next run computes the topic again.
							HashSet<String> exist_topics = new HashSet<String>(Arrays.asList(SSPushPref.getPref(context, "fcm_registered_topics").split(",")));
							exist_topics.removeAll(Arrays.asList("", null));
							exist_topics.remove(unsubscribe_topic);
							SSPushPref.setPref(context, "fcm_registered_topics", TextUtils.join(",", exist_topics));
						}

						Log.d(TAG, "Unsubscribe Topic succ: " + unsubscribe_topic);
					}
				});
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}
		}

		// A topic is recorded only when its subscription completes successfully.
		for (final String new_subscribe_topic : topics_to_subscribe) {
			try {
				FirebaseMessaging.getInstance().subscribeToTopic(new_subscribe_topic).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (!task.isSuccessful()) {
							Log.e(TAG, "Subscribe Topic failed : " + new_subscribe_topic);
							return;
						}

						synchronized (sync_object) {
							HashSet<String> exist_topics = new HashSet<String>(Arrays.asList(SSPushPref.getPref(context, "fcm_registered_topics").split(",")));
							exist_topics.removeAll(Arrays.asList("", null));
							exist_topics.add(new_subscribe_topic);
							SSPushPref.setPref(context, "fcm_registered_topics", TextUtils.join(",", exist_topics));
						}

						Log.d(TAG, "Subscribe Topic succ: " + new_subscribe_topic);
					}
				});
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}

		}
	}
	
	private void applySSPushAgreedUserPropertyToFirebase (Context context) {
		// The analytics user property mirrors the opt-in state as the string "true" or "false",
		// set on every registration.
		String sspush_agreed = "false";
		if (SSPush.isRemotePushNotiEnabled(context)) {
			sspush_agreed = "true";
		}
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		mFirebaseAnalytics.setUserProperty("sspush_agreed", sspush_agreed);
	}
}
