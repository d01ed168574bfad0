/*
 * Platform singleton that connects the base platform state to SohaSDK. init takes the SDK instance
 * created by MainActivity. login, logout, pay and the share and invite methods post their SDK
 * calls to the UI thread of the activity captured when the singleton is built. Results return
 * through onLoginFinish, onLoginFailed, onLogoutFinish and onPayFinish from BasePlatformState. pay
 * stores the amount and custom info in fields that the shared payment listener reads later; after
 * a successful payment, the listener POSTs a Base64 JSON receipt to an address read from
 * lk_config.properties, on a background thread.
 */
package com.lk.sdk;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import vn.soha.game.sdk.DialogLogin;
import vn.soha.game.sdk.DialogPayment;
import vn.soha.game.sdk.SohaSDK;
import vn.soha.game.sdk.facebook.OnInviteListener;
import vn.soha.game.sdk.facebook.SohaFacebook;

public class PlatformState extends BasePlatformState {
	public static final String TAG = "LK_Platform";
	
	private static final PlatformState _instance = new PlatformState();
	/**
	 * Read once, when the static singleton is constructed; later changes to currentActivity are
	 * not seen here.
	 */
	private Activity mActivity = UnityPlayer.currentActivity;
	
	
	/**
	 * Null until init copies MainActivity.mSohaSDK. login, logout, pay and enterGame all
	 * dereference it, so init must be called first.
	 */
	private SohaSDK mSohaSDK = null;
	
	public static PlatformState getInstance() {
		return _instance;
	}

	public void init() {
		mSohaSDK = MainActivity.mSohaSDK;
		
		// Reports completion at once; the only setup is taking the existing SDK instance.
		onInitFinish();
	}

	public void login() {
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				// On success the user id and access token go to onLoginFinish and the floating
				// button is shown. Failure is reported through PlatformState.this.onLoginFailed,
				// because an unqualified call would re-enter this listener's own onLoginFailed.
				mSohaSDK.login(new DialogLogin.OnLoginListener() {

					@Override
					public void onLoginSuccessful(String userId, String accessToken) {
						Log.d(TAG, "userId="+userId);
						
						onLoginFinish(userId, accessToken);
						
						// 显示MysohaButton
						SohaSDK.showMysohaButton(mActivity);
					}
	
					@Override
					public void onLoginFailed() {
						Log.d(TAG, "login failed !");
						
						PlatformState.this.onLoginFailed();
					}
				});
				
			}
		});
	}

	public void enterGame(String serverId, String json) {
		
		// json must hold a roleId string: {"roleId":"r7"} registers role r7 on server serverId. A
		// missing roleId is only printed, and nothing is registered.
		try {
			// expand json
            JSONObject jsonobj = new JSONObject(json);
            // get roleId
            String roleId = jsonobj.getString("roleId");             
			Log.d(TAG, "roleId=" + roleId);
			
			//注册游戏角色
			mSohaSDK.setUserConfig(serverId, roleId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public void logout() {
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				mSohaSDK.logout(new DialogLogin.OnLogoutListener() {

					@Override
					public void onLogoutSuccessful() {
						Log.d("stk", "log out success");
	
						// After logout is reported, login() is called again, so the login dialog
						// reappears.
						onLogoutFinish();
						
						// 注销成功时，即弹出登录窗口
						login();
					}
				});
		
			}
		});
	}

	public void pay(String amount, String customInfo) {
		// payFinishRequest reads these two fields from the shared listener when a payment
		// succeeds. A new pay call replaces them before an earlier payment's receipt is built.
		mAmount = amount;
		mCustomInfo = customInfo;
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSohaSDK.pay(mOnPayServerSideListener);
			}
		});
	}
	
	private String mAmount;
	private String mCustomInfo;
	
	/**
	 * One listener instance serves every payment.
	 */
	DialogPayment.OnPayServerSideListener mOnPayServerSideListener = new DialogPayment.OnPayServerSideListener() {

		@Override
		public void onPaySuccessful(String orderId,final DialogPayment.OnTransactInGameListener transactListener) {

			vn.soha.game.sdk.utils.Utils.toast(mActivity,"Payment successful; orderId="+ orderId);
			
			// 延迟通知SDK交易完成
			new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Runs 3000 ms after success, on a Handler created on the thread that ran
                    // onPaySuccessful; that thread needs a Looper.
                    transactListener.onFinished(orderId);
                    
                }
            }, 3000);
			
			
			// The receipt request and the success callback run right away, without waiting for the
			// delayed notice above.
			Log.d(TAG, "payment success |"+"    orderId="+ orderId);
			
			// 通知服务器支付完成
			payFinishRequest(orderId);
			
			// SDK 支付回调
			onPayFinish(PAY_STATUS.SUCCESS);
		}

		@Override
		public void onPayFailed() {
			vn.soha.game.sdk.utils.Utils.toast(mActivity, "Payment failed");
			
			onPayFinish(PAY_STATUS.FAILED);
		}
		
		@Override
		public void onDismissDialog() {
			Log.d(TAG, "mOnPayServerSideListener onDismissDialog!");
		};
		
	};
	
	private void payFinishRequest(final String orderId){
		// Stays "" when the asset cannot be read, and becomes null when the file lacks
		// PAY_FINISH_REQUEST_URL. Either value is still passed to exePostData.
		String payFinishRequestUrl = ""; 
		
		Properties properties = new Properties(); 
		try { 
			InputStream input = mActivity.getAssets().open("lk_config.properties");
			
			properties.load(input);			
			input.close();
			
			payFinishRequestUrl = properties.getProperty("PAY_FINISH_REQUEST_URL");
			Log.d(TAG, "payFinishRequestUrl="+payFinishRequestUrl);
			
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
		
		// mCustomInfo must have at least three ':'-separated parts, and the third becomes
		// userName: "7:s1:alice:x" gives alice. With fewer parts, this throws
		// ArrayIndexOutOfBoundsException.
		String[] customInfoParts =  mCustomInfo.split(":");
		final String userName = customInfoParts[2];
		final String requestId= mCustomInfo;
		final String chargeMoney = mAmount;

		Log.d(TAG, "userName="+userName);
		JSONObject json = new JSONObject();
		
		try { 
			json.put("userName", userName);
			json.put("orderidClient", orderId);
			json.put("requestId", requestId);
			json.put("chargeMoney", chargeMoney);
			Log.d(TAG, "json="+json);
			
			// Base64.DEFAULT inserts line breaks into long output. The result is then form-encoded
			// as the single data field.
			String data = Base64.encodeToString(json.toString().getBytes("utf-8"), Base64.DEFAULT);
			
			exePostData(payFinishRequestUrl, data);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	private void exePostData(final String requestUrl, final String data) {
		// A new thread keeps the network call off the calling thread. Results are only logged, and
		// a 200 reply must be JSON with an integer code, where 1 means success.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost(requestUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("data", data));

				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					Log.d(TAG, "===" + httpResponse.getStatusLine().getStatusCode());

					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.d(TAG, "result=" + result);
						
						JSONObject jsonresult = new JSONObject(result);
						int resultCode = jsonresult.getInt("code");
						if (resultCode == 1){
							Log.d(TAG, "pay finish request success !");
						}else{
							Log.d(TAG, "pay finish request fail !");
						}
					}

				} catch (Exception e) {
					Log.d(TAG, e.toString());
				} finally {
					// A client is created for each call, so its connection manager is shut down in
					// finally, whether or not the request succeeded.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	

	/**
	 * Shares the link as plain text.
	 */
	public void fackbookShareLine(String linkUrl){
		fackbookShareText(linkUrl);
	}
	
	public void fackbookShareText(final String message){
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
		
				SohaFacebook sf = SohaFacebook.getInstance(mActivity);
		
				sf.shareText(mActivity, message, new SohaFacebook.OnPublishListener() {
					@Override
					public void onRunning() {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "running");
					}
		
					@Override
					public void onException(Throwable e) {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "exception");
						
					}
		
					@Override
					public void onFail(String reason) {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "fail:" + reason);
						
					}
		
					@Override
					public void onComplete(String postId) {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "success");
					}
				});
		
			}
		});
	}
	
	public void fackbookShareImage() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
		
				SohaFacebook sf = SohaFacebook.getInstance(mActivity);
		
				// Shares the app icon, decoded from resources, with a fixed caption; every outcome
				// appears only as a toast.
				sf.sharePhoto(mActivity,
						BitmapFactory.decodeResource(mActivity.getResources(),
								com.taldatec.t3.vn.R.drawable.app_icon), "share image..",
						new SohaFacebook.OnPublishListener() {
							@Override
							public void onRunning() {
								vn.soha.game.sdk.utils.Utils.toast(mActivity, "running");
							}
		
							@Override
							public void onException(Throwable e) {
								vn.soha.game.sdk.utils.Utils.toast(mActivity, "exception");
							}
		
							@Override
							public void onFail(String reason) {
								vn.soha.game.sdk.utils.Utils.toast(mActivity, "fail:" + reason);
							}
		
							@Override
							public void onComplete(String postId) {
								vn.soha.game.sdk.utils.Utils.toast(mActivity, "success");
							}
						});	
		
			}
		});
	}
	
	public void facebookShareScreenshot(final String gameId) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
		
				SohaFacebook sf = SohaFacebook.getInstance(mActivity);
		
				sf.shareScreenshot(mActivity, gameId ,new SohaFacebook.OnPublishListener() {
		
					@Override
					public void onComplete(String postId) {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "success");
					}
		
					@Override
					public void onFail(String reason) {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "fail:" + reason);
					}
		
					@Override
					public void onException(Throwable throwable) {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "exception");
					}
		
					@Override
					public void onRunning() {
						vn.soha.game.sdk.utils.Utils.toast(mActivity, "running");
					}
				});
		
			}
		});
	}


	
	public void facebookInviteFriends() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Invite results are only logged; none of them reaches the game callbacks.
				SohaFacebook.getInstance(mActivity).inviteFriends(new OnInviteListener() {

					@Override
					public void onCancel() {
							Log.d(TAG, "inviteFriends onCancel !");
					}

					@Override
					public void onComplete(int countInviteSuccess) {
						Log.d(TAG, "inviteFriends onComplete !");
					}

					@Override
					public void onException(Throwable throwable) {
						Log.d(TAG, "inviteFriends Exception: "+ throwable.getMessage());
					}

					@Override
					public void onFail(String reason) {
						Log.d(TAG, "inviteFriends failed !");
					}
				});
			}
		});
	}
	
}
