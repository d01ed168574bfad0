/*
 * Base class for the game-facing plugin: a Unity script calls setMessageObjName and then init, and
 * subclasses supply login, pay and the other abstract operations. setMessageObjName uses
 * reflection on the generic type argument T to reach its static getInstance, passes the callback
 * object name to that singleton, reads its SDK version and starts the crash handler once. init
 * stores the game id, runs Utils.init and a one-time device check, then hands over to the subclass
 * through onInit. Event-node collection builds a signed parameter table and sends it through
 * BasePlatformState helpers. The check callback POSTs its result and writes a marker file so that
 * later launches skip the check.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lk.sdk.exception.CrashHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部接口，客户端通过调用各个方法，实现相关功能.
 * 
 */
public abstract class BasePluginInterface<T extends BasePlatformState> {

	private static final String TAG = "BasePluginInterface";
	/**
	 * Set at the end of setMessageObjName, so later calls skip the CrashHandler init.
	 */
	private boolean mCrashHandlerIsInited = false;
	/**
	 * Endpoint the check listener POSTs the device check result to.
	 */
	private static String mCheckUrl = "http://x.activation.example/tempSdkApi/activation.php";
	
	/**
	 * 是否打开检测功能
	 * 1、true 打开此功能
	 * 2、false 关闭此功能
	 */
	private final boolean ANTI_ROBOT_ENABLE = true;

	/**
	 * Set by setMessageObjName and passed to Utils.init inside init, so setMessageObjName must run
	 * first for Utils to receive a non-null name.
	 */
	private String mMessageObjName = null; // C#的回调接口名
	/**
	 * Filled by init from the JSON field gameId or from a plain integer string; it keeps its old
	 * value (null at first) when both parses fail, and getPlatform hands it to the check callback.
	 */
	private String mGameId = null;  // 游戏ID
		
	/** 事件节点收集平台的地址 */
	private static final String eventNodeCollectionUrl = "http://dc.bi.datahub.example/eventServlet";

	/**
	 * setMessageObjName：向外暴露的C#设置回调脚本的方法
	 * @param objName为C#中用于接收java接口方法调用的脚本类。
	 */

	public final void setMessageObjName(String objName) 
			throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException  {
		
		// 通过泛型得到类
		Class<T> mClass = (Class<T>) (((ParameterizedType) getClass().getGenericSuperclass()) .getActualTypeArguments()[0]);
		
		Log.d(TAG, "setMessageObjName(" + objName + ") start!");
		// mClass comes from the subclass's generic superclass; for example, a subclass declared as
		// extends BasePluginInterface<PlatformState> gives PlatformState.class. getInstance is
		// static, so it is invoked with a null receiver.
		Method method = mClass.getMethod("getInstance");
		T tObject = (T) method.invoke(null);
		
		// Forwards the C# callback object name to the platform singleton, so its callbacks reach
		// the same Unity script.
		if (tObject != null) {
			method = mClass.getMethod("setMessageObjName", String.class);
			method.invoke(tObject, objName);
		}
		
		//Get Version number
		String versionNumber = null;
		if (tObject != null) {
			// getSdkVersion is looked up and invoked with null argument arrays, which means no
			// parameters. versionNumber stays null when no singleton was returned.
			versionNumber = (String) mClass.getMethod("getSdkVersion", null).invoke(tObject, null);
		}
		
		mMessageObjName = objName;
		
		// 初始化Crash程序
		if (mCrashHandlerIsInited == false) { // 防止重复初始化
			// Uses the application context of Unity's current activity, so currentActivity must
			// already be set when the first call arrives.
			CrashHandler.getInstance().init(UnityPlayer.currentActivity.getApplicationContext(), versionNumber);
		}
		mCrashHandlerIsInited = true;
		
		Log.d(TAG, "setMessageObjName(" + objName + ") end!");
	}

	/** 获取设备ID(pid). */
	private static final String getDeviceId() {
		return Utils.id(UnityPlayer.currentActivity);
	}

	/** 初始化方法. */
	public final synchronized void init(String info) {
		
		Log.d(TAG, "init:" + info);
		
		// A null info leaves mGameId unchanged. JSON such as {"gameId":"1024"} sets it to "1024".
		// A non-JSON string is parsed as an integer instead: "1024" also gives "1024", while "abc"
		// only logs and keeps the previous value.
		if (info != null) {
			try {
				JSONObject jsonobj = new JSONObject(info);
				mGameId =  jsonobj.getString("gameId");
			} catch (JSONException e) {
				Log.d(TAG, "init: parameter format error, " + e.getMessage());
			
			    // 不是json，是直接传入值的。
			    try {
			        // Integer.valueOf normalises the text, so "007" is stored as "7".
			        mGameId = "" + Integer.valueOf(info);
			    } catch (Exception e1) {
			        Log.d(TAG, "Game id format error." + info);
			    }
			}
		}
		
		// ANTI_ROBOT_ENABLE is a final true, so this branch runs on every call, and onInit is
		// reached only through it.
		if (ANTI_ROBOT_ENABLE == true) {
		    Log.d(TAG, "init:ANTI_ROBOT_ENABLE=true");
		    
		    // The order matters. Utils.init receives the callback name stored by
		    // setMessageObjName, then check starts the one-time device upload, and only then is
		    // the subclass's onInit called. An exception from any step skips the steps after it,
		    // including onInit, and is only printed.
		    try{
		        
			    //Init Utils
	            Utils.init(mMessageObjName);
	            // 检测
	            check();
		            
		        // 继续执行其它SDK初始化    
		        onInit(info);
		   
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	}

	/** 注册方法. */
	public void register(String info){
		// The default register, bindAccount, feedback, enterBBS, createRole, enterGame,
		// inviteFriend, realNameRegister and queryUserInfo only log their arguments; a subclass
		// overrides the ones its platform handles.
		Log.d(TAG, "call register method: " + info);
	}

	/** 绑定用户方法. */
	public void bindAccount(String info){
		Log.d(TAG, "call bindAccount method: " + info);
	}

	/** 意见反馈. */
	public void feedback(String info){
		Log.d(TAG, "call feedback method: " + info);
	}

	/** 进入论坛. */
	public void enterBBS(String info){
		Log.d(TAG, "call enterBBS method: " + info);
	}

	/** 创建角色（通知渠道） */
	public void createRole(String serverId, String info) {
		Log.d(TAG, "call createRole method -> serverId: " + serverId + "   json: " + info);
	}
	
	/** 分享 **/
    public void share(String platform,ShareInfo shareInfo,String callbackUrl){
         Log.d(TAG, "call enterGame method -> shareType: " + platform + "   shareInfo: " +shareInfo +"   json: " + callbackUrl);
     }

	/** 进入游戏，选择角色通知渠道 */
	public void enterGame(String serverId, String info){
		Log.d(TAG, "call enterGame method -> serverId: " + serverId + "   json: " + info);
	}

	/** 分享游戏. */
    public final void share(String shareAppId, String title, String content, String shareUrl, String imageUrl, int imageId,String json) {
	}

	/** 邀请好友. */
	public void inviteFriend(String info){
		Log.d(TAG, "call inviteFriend method: " + info);
	}

	/** 注册实名制. */
	public void realNameRegister(String info){
		Log.d(TAG, "call realNameRegister method: " + info);
	}

	public void queryUserInfo(String info){
		Log.d(TAG, "call queryUserInfo method: " + info);
	}

	/** 获取平台. */
	private final String getPlatform() {
		// The check callback calls this when the network result arrives, not when check starts, so
		// it sees the game id set by init.
		return mGameId;
	}
	
	
	/** 事件节点收集（无error）接口. */
    public final void eventNodeCollection(Activity context,String eventId, String eventPid,
            String eventDesc, String gameId, String serverId, String userId, String roleId,
            String roleLevel, String jsonExt)
    {
        // The delegate receives a new JSON object holding only deviceId, such as
        // {"deviceId":"d9"}. It receives {} when context is null or Utils.id returns an empty
        // value, and in that case the delegate falls back to getDeviceId.
        String deviceId = null;
        
        if (context != null)
        {
            deviceId = Utils.id(context);
        }
        
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(deviceId))
        {
            try
            {
                json.put("deviceId", deviceId);
            }
            catch (JSONException jsonException)
            {
                Log.d(TAG, "deviceId formate json exception !");
            }
        }
        
        eventNodeCollection(eventId, eventPid, eventDesc, gameId, serverId, userId, roleId,
                roleLevel, json.toString());
    }

	/** 事件节点收集接口. */
	public final void eventNodeCollection(String eventId, String eventPid,String eventDesc,String gameId, String serverId,String userId, String roleId, String roleLevel, String jsonExt) {
		// Hashtable rejects null values, and URLEncoder throws on a null string. Any failure in
		// this block stops adding entries, yet the request below is still built and sent with the
		// entries gathered so far.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		try {
			// gameId and roleLevel must be decimal integers: roleLevel "10" is stored as the
			// Integer 10, while "ten" throws NumberFormatException, which the last catch logs.
			params.put("gameId", Integer.valueOf(gameId));
			params.put("roleLevel", Integer.valueOf(roleLevel));
			params.put("eventId", URLEncoder.encode(eventId, "utf-8"));
			params.put("eventPid", URLEncoder.encode(eventPid, "utf-8"));
			params.put("eventDesc", URLEncoder.encode(eventDesc, "utf-8"));
			params.put("serverId", URLEncoder.encode(serverId, "utf-8"));
			params.put("userId", URLEncoder.encode(userId, "utf-8"));
			params.put("roleId", URLEncoder.encode(roleId, "utf-8"));
			
			String deviceId = null;
			// deviceId is read from jsonExt only when that text contains the substring deviceId;
			// it must then parse as JSON with a deviceId string. Otherwise the JSONException catch
			// skips the deviceId and key entries.
			if (TextUtils.isEmpty(jsonExt) || !jsonExt.contains("deviceId"))
			{
			    deviceId = getDeviceId();
			}
			else 
			{
                // expand json
                JSONObject json = new JSONObject(jsonExt);
                // get deviceId
                deviceId = json.getString("deviceId");
            }
	        
			params.put("deviceId", deviceId);
			
			// The signature is the MD5 of eventId, deviceId and gameId joined with a fixed suffix.
			// For example, eventId "e1", deviceId "d9" and gameId "5" hash "e1d95" followed by
			// that suffix.
			String keyStr = eventId+deviceId+gameId+"EVENT_KEY_SALT_PLACEHOLDER";
			String key = BasePlatformState.MD5.getMD5(keyStr);
			params.put("key", key);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		catch (Exception e) {
		    Log.e(TAG, "Please make sure gameId and roleLevel are int type!");
		}
			
		Log.d(TAG, "params="+params.toString());
		// Built from params and sent even when the try block above stopped early.
		String url = BasePlatformState.getUrl(eventNodeCollectionUrl, params);
		Log.d(TAG, "url="+url);
		BasePlatformState.getRequest(url);
	}
	
	/** 获取AdId. */
	public static String getAdId (Activity mActivity){
		// Returns "" for a null activity or when the asset cannot be opened or read. It returns
		// null when lk_adid.properties loads but has no ADID key.
		String adid = "";
		if (mActivity  == null) {
			Log.d(TAG, "Please pass in Context is available !");
			return adid;
		}		
		Properties properties = new Properties(); 
		try { 
			InputStream input = mActivity.getAssets().open("lk_adid.properties");
			properties.load(input);			
			input.close();
			adid = properties.getProperty("ADID");
			
		} catch (IOException e) { 
			Log.e(TAG, "lk_adid.properties is not exist !");
			e.printStackTrace(); 
		} 
		
		return adid;
	}	

	//////////////////////////////////////////////
    // 其它工具函数
    ///////////////////////////////////////////////
	
	 /**
     * Runs the device check with the given type and extra data, without a listener.
     */
	public final void check(int type, String extra) {
		// Passes a null listener, so unlike the private check(), no result upload or marker file
		// follows.
		Utils.check(UnityPlayer.currentActivity, type,extra, null);
	} 
	
	/**
	 * 检测。首次运行，向验证服务器上传设备信息
	 */
	private final void check() {
	    
        // extra stays null, so both the log line and Utils.check receive null.
        String extra = null;
        if (UnityPlayer.currentActivity != null) {
        	
        	// 检测配置文件
            File checkFile = UnityPlayer.currentActivity.getFileStreamPath("lk-check-config");
                               
            // The marker file lk-check-config in app-private storage records a successful upload.
            // While the file is absent, every init repeats the check.
            if (checkFile.exists() == false) {
            	                
            	Log.d(TAG, extra+":"+UnityPlayer.currentActivity);
            
            	// 本地文件不存在，向验证服务器上传设备信息
            	Utils.check(UnityPlayer.currentActivity, -1161903906, extra, new Utils.CheckListener() {
                    // 检测回调，向检测服务器提交检测结果
                    public void onFinish (String data) {
                    	// A null result, or a game id that is empty or "0", ends the callback with
                    	// no upload and no marker file, so the check runs again on the next init.
                    	if(data == null){                    		
                    		return;
                    	}
                    	String gameid = getPlatform();
                    	// 无gameid则不需要通知
                    	if(TextUtils.isEmpty(gameid) || gameid.equalsIgnoreCase("0")){
                    		return;
                    	}                    	
                    	
                    	try{
                    		// When data is a JSON object it gains a gameid entry, so {"a":1} gains
                    		// "gameid":"1024". When it is not JSON, it is sent unchanged.
                    		JSONObject jsonObject = new JSONObject(data);
                    		jsonObject.put("gameid", getPlatform());
                    		data = jsonObject.toString();
                    	}catch(Exception ex){
                    		Log.d(TAG, "Check():json object error!");
                    	}
						
						try{
							// The body is sent as the UTF-8 bytes of data, marked text/plain, with
							// an explicit Content-length.
							URL uri = new URL(mCheckUrl);
				            HttpURLConnection httpConn = (HttpURLConnection) uri.openConnection();
				            httpConn.setDoOutput(true);// 可输出数据
				            httpConn.setDoInput(true);// 可读入数据
				            httpConn.setUseCaches(false);// 不使用缓存
				            httpConn.setRequestMethod("POST");
				            
				            // 发送数据
				            byte[] requestStringBytes = data.getBytes("UTF-8");
				            httpConn.setRequestProperty("Content-length", "" + requestStringBytes.length);
				            httpConn.setRequestProperty("Content-Type", "text/plain");
				            httpConn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
				            httpConn.setRequestProperty("Charset", "UTF-8");
							OutputStream outputStream = httpConn.getOutputStream();
							try {
								outputStream.write(requestStringBytes);                                                 
							} finally {
								outputStream.close();
							}
							
							// 检查返回值
							int responseCode = httpConn.getResponseCode();
							if(HttpURLConnection.HTTP_OK == responseCode){ // 上传成功
								Log.d(TAG, "upload check result successful!");
								
								// 写入文件，标识此终端已经提交过检测
								try {
			    					// MODE_PRIVATE replaces any earlier content. check() only
			    					// tests whether the file exists and never reads the "init"
			    					// text.
			    					FileOutputStream fos = UnityPlayer.currentActivity.openFileOutput("lk-check-config",Context.MODE_PRIVATE);
			    					fos.write("init".getBytes("UTF-8"));
			    					fos.close();
			    				} catch (Exception e) {
			    					Log.d(TAG, e.toString());
			    				}	
							}
							else{ 
								Log.d(TAG, "upload check result failed!" + responseCode);
							}	
							httpConn.disconnect();
					
						}catch(MalformedURLException ex){
							Log.d(TAG, "Check result MalformedURLException:"+ex.toString());						
						}catch(IOException ex){
							Log.d(TAG, "Check result IOException:"+ex.toString());						
						}
                                                
                    }
            	});                                
            }
            
            
        }	
	}
    
	/** 初始化回调. */
	protected abstract void onInit(String info);

	/** 登陆方法. */
	protected abstract void login(String info);

	/** 注销方法. */
	protected abstract void logout(String info);

	/** 支付方法. */
	protected abstract void pay(String money, String info,String serverName, String roleId, String rolename,
            String zoneId, String rolelevel, String remainGold,String orderId);

	/** 进入用户中心方法. */
	protected abstract void userCenter(String info);
	
	/** 释放资源. */
	protected abstract void deinit();


    /**
     * Holder for the parameters of share(platform, shareInfo, callbackUrl). Each String field is
     * null, and imageId is 0, until its setter is called.
     */
    public static final class ShareInfo {

        private String title;

        private String content;

        private String shareUrl;

        private String subTitle;

        private String imageUrl;

        private String Desc;

        private int imageId;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDesc() {
            return Desc;
        }

        public void setDesc(String desc) {
            Desc = desc;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }
    }
    

}
