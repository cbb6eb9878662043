/*
 * Connects the game to the WandouGamesApi SDK for login, account switching, pause/resume and
 * payment, and reports results to native code through JniHelper on the GL thread. SDKSplashInit
 * has to run first, because it fetches the API object that the other SDK calls in this class read
 * from wandouGamesApi. Login stores the player id and token in inherited credential fields, and
 * the logout paths reset them to empty strings and report that. Payment parses the item parameters
 * and posts them to an order server on a worker thread. On a valid reply it passes the order id
 * through a Handler message that starts the SDK pay flow.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLogoutFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.WandouAccountListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.LogoutFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.PayResult;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;
import com.zalrilin.qile.BaseKot;
import com.zalrilin.qile.JniHelper;
import com.zalrilin.qile.PlatfomSDKInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK extends PlatfomSDKInterface {
		public final static String platform_Tag = "kot_coco_java_platform";
		private static PlatformSDK m_PlatformSDK = null;

		/**
		 * Lazily creates the one shared instance on first call; the constructor is private, so
		 * this is the way to obtain it.
		 */
		public static PlatformSDK getInstance() {
			if (m_PlatformSDK == null)
				m_PlatformSDK = new PlatformSDK();
			return m_PlatformSDK;

		}

		public static boolean userSDK() {
			return true;
		}

		/**
		 * Starts with empty credentials, the same state the logout paths restore, so native code
		 * sees empty strings rather than null before any login.
		 */
		private PlatformSDK() {
			sdkToken = "";
			sdkTimeStamp = "";
			sdkOpen_id = "";
		}
		/**
		 * Remembered from the last SDKShowLogin call and passed back unchanged with every
		 * saveLoginInfo report.
		 */
		boolean m_autoLogin;
	    /**
	     * Payment state shared by rechargeFixedGem, the worker thread and the handler; m_order is
	     * filled from the order server reply before the pay call reads it.
	     */
	    String m_storeName, m_serverID, m_channel, m_money,m_order;
	    private ProgressDialog dlg;
		private WandouGamesApi wandouGamesApi;
		@Override
		public void SDKSplashInit(Activity act) {
			super.SDKSplashInit(act);
			// Must run before SDKinit, SDKShowLogin, changeAccount or the handler's pay call,
			// since they all use this field.
			wandouGamesApi = CrashApplication.getWandouGamesApi();
			wandouGamesApi.init(act);
		}

		@Override
		public void SDKinit() {
			// Only the logout event changes state here; login success or failure from this
			// listener is just logged.
			wandouGamesApi.addWandouAccountListener(new WandouAccountListener() {

				@Override
				public void onLogoutSuccess() {
					Log.i(platform_Tag, "悬浮按钮注销成功");
					sdkToken = "";
					sdkTimeStamp = "";
					sdkOpen_id = "";
					// Native callbacks run on the GL thread, so the cleared credentials are
					// reported there: first the return to login, then the empty login info.
					BaseKot.static_BaseKot.runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							JniHelper.returnLogin();
							JniHelper.saveLoginInfo(sdkOpen_id, sdkToken, sdkTimeStamp, m_autoLogin);
						}
					});
				}
				
				@Override
				public void onLoginSuccess() {
					Log.i(platform_Tag, "悬浮按钮登录成功");
				}

				@Override
				public void onLoginFailed(int arg0, String arg1) {
					Log.i(platform_Tag, "悬浮按钮登录失败");
				}
			});
		}

		/* 登陆接口，弹出登陆界面 */
		@Override
		public void SDKShowLogin(boolean autoLogin) {
			m_autoLogin = autoLogin;
			wandouGamesApi.login(new OnLoginFinishedListener() {
				@Override
				public void onLoginFinished(LoginFinishType loginFinishType,
						UnverifiedPlayer unverifiedPlayer) {
					// A cancelled login leaves the stored credentials untouched; any other finish
					// type is treated as success.
					if (loginFinishType == LoginFinishType.CANCEL) {
						Log.i(platform_Tag, "登陆失败 loginFinishType = cancel");
					} else {
						Log.i(platform_Tag, "登陆成功 loginFinishType = 非cancel");
						makeText("登陆成功");
						sdkOpen_id = unverifiedPlayer.getId();
						// No timestamp is taken from the player, so an empty one is sent to native
						// code.
						sdkTimeStamp = "";
						sdkToken = unverifiedPlayer.getToken();
						Log.i(platform_Tag, "登陆回调sdkOpen_id = " + sdkOpen_id);
						BaseKot.static_BaseKot.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								JniHelper.saveLoginInfo(sdkOpen_id, sdkToken,sdkTimeStamp, m_autoLogin);
							}
						});
						
					}
				}
			});
		}

		/* 切换账号接口 */
		@Override
		public void changeAccount() {
			// The logout result is only logged; credentials are cleared right away without waiting
			// for this callback.
			wandouGamesApi.logout(new OnLogoutFinishedListener() {

				@Override
				public void onLoginFinished(LogoutFinishType logoutFinishType) {
					Log.i(platform_Tag, "登出账号");
				}
			});
			sdkOpen_id = "";
			sdkTimeStamp = "";
			sdkToken = "";
			Log.i(platform_Tag, "切换账号sdkOpen_id = " + sdkOpen_id + " ,sdkToken = "
					+ sdkToken);
			BaseKot.static_BaseKot.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					//先更新登录失败,   再更新登陆信息
					JniHelper.returnLogin();
					JniHelper.saveLoginInfo(sdkOpen_id, sdkToken,sdkTimeStamp, m_autoLogin);
				}
			});
		}

		/*
		 * 充值：解析商品参数，向服务器请求订单号后发起支付
		 */
		@Override
		public void rechargeFixedGem(String allParamsStr) {
			try {
				// Parsed by the inherited helper; every value is logged before the required keys
				// are read.
				JSONObject jsonObject = getAllParamsFormStr(allParamsStr);
				Iterator<String> keyIter = jsonObject.keys();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					Log.i(platform_Tag, "rechargeFixedGem -> params -> " + key + " : " + jsonObject.getString(key));
				}
				// Each key must be present, or getString throws and the catch shows the
				// parse-error toast without starting payment; STORE_PRICE must be a whole-number
				// string because the handler later parses it with Long.valueOf.
				m_storeName = jsonObject.getString("STORE_NAME");
		        m_serverID = jsonObject.getString("SERVER_ID");
		        m_channel = jsonObject.getString("CHANNEL");
		        m_money = jsonObject.getString("STORE_PRICE");
		        
		        
		        // Blocks input with a non-cancelable dialog until the order server replies;
		        // showPayResponseResult dismisses it.
		        startWaiting();
		        

				// The HTTP request runs off the calling thread, and its result reaches the pay
				// call only through the handler message.
				new Thread( new Runnable()
				{
					public void run() 
					{
						msgPayEntity("http://payserver.example:8090/service/pay/wdj");
					}
					
				}).start();
				
				} catch (Exception e)
				{
					Toast.makeText(BaseKot.static_BaseKot, "充值接口解析数据异常",
							Toast.LENGTH_LONG).show();
				}
		}
		
		
		/*
		 * 玩家选择服务器进入游戏服务器log
		 */
		@Override
		public void SDKLoginServer(String allParamsStr) {
			// 玩家登陆游戏服务器时，需要调用此接口
			// 无返回值
			try
			{
			// Only logs the received parameters; a malformed string shows the same toast as the
			// recharge path.
			JSONObject jsonObject = getAllParamsFormStr(allParamsStr);
			Iterator<String> keyIter = jsonObject.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Log.i(platform_Tag, "rechargeFixedGem -> params -> " + key + " : " + jsonObject.getString(key));
			}
			} catch (Exception e)
			{
				Toast.makeText(BaseKot.static_BaseKot, "充值接口解析数据异常",
						Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void SDKonPause() {
			super.SDKonPause();
			 // Pause and resume are forwarded to the SDK with the current game activity.
			 CrashApplication.getWandouGamesApi().onPause(BaseKot.static_BaseKot);
		}

		@Override
		public void SDKonResume() {
			super.SDKonResume();
			CrashApplication.getWandouGamesApi().onResume(BaseKot.static_BaseKot);
		}

		/**
		 * Bound to the looper of the thread that creates this instance, so the pay call runs there
		 * rather than on the worker thread; message 1 is sent only after m_order has been set.
		 */
		Handler handler = new Handler()
	    {
	        public void handleMessage(Message msg)
	        {
	            if(msg.what == 1)
	            {
	                Log.i("platform", "充值订单号m_order = "+ m_order);
	                // The price is scaled by 100 before paying, e.g. STORE_PRICE "6" becomes 600;
	                // success shows a toast, failure is only logged.
	                wandouGamesApi.pay(BaseKot.static_BaseKot, m_storeName, Long.valueOf(m_money)*100, m_order, new OnPayFinishedListener() {
						
						@Override
						public void onPaySuccess(PayResult payResult) {
							Log.i(platform_Tag, "支付成功");
							makeText("支付成功");
						}
						
						@Override
						public void onPayFail(PayResult payResult) {
							Log.i(platform_Tag, "支付失败");
						}
					});
	            }
	        }
	    };
		private void msgPayEntity(String action) 
		{
	        try 
	        {
	        	// Request body carries server id, channel, amount and the logged-in open id as
	        	// string fields.
	        	JSONObject jsonObject = new JSONObject();
	        	jsonObject.put("serverid", m_serverID);
	        	jsonObject.put("channel", m_channel);
	        	jsonObject.put("amount", m_money);
	        	jsonObject.put("openid", sdkOpen_id);
	        	String json = jsonObject.toString();
	        	System.out.println("支付 entity请求 json ============" + json);
	        	HttpPost httpPost = new HttpPost(action);
	        	StringEntity requestHttpEntity = new StringEntity(json);
	            httpPost.setEntity(requestHttpEntity);
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpResponse response = httpClient.execute(httpPost);
	            showPayResponseResult(response);
	            
	        }
	        catch (Exception e) 
	        {
	            // Failures here are only printed, so no order id is stored and no pay call
	            // follows.
	            e.printStackTrace();
	        }
	    }
		
		private void showPayResponseResult(HttpResponse response) 
		{
	        if(response != null) 
	        {
	        	// The dialog is dismissed as soon as any response arrives, before the body is read
	        	// or checked.
	        	stopWaiting();
	            HttpEntity httpEntity = response.getEntity();
	            
	    	    try 
	    	    {
	    	        InputStream inputStream = httpEntity.getContent();
	    	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	    	        String result = "";
	    	        String line = null;
	    	        // Lines are joined without separators, which does not change a JSON reply.
	    	        while ((line = reader.readLine()) != null) 
	    	        {
	    	            result += line;
	    	        }
	    	        System.out.println("支付 entity请求 result ============" + result);
	    	       
	    	       if(result != null && result.length() != 0)
	    	       {
	    	    	   try 
	    		       {
							JSONObject jo = new JSONObject(result);
							// All three keys must be present, else the JSONException branch shows
							// an error toast; ret and msg are only logged, and cpOrderId becomes
							// the order id for the pay call.
							String ret = jo.getString("ret");
							String order_id = jo.getString("cpOrderId");
							String msg = jo.getString("msg");
							Log.i("platformSDK", "ret=======" + ret+"　,order_id=======" + order_id + " ,msg=======" +msg);
							m_order = order_id;
							
							handler.sendEmptyMessage(1);

						} 
	    	    	    catch (JSONException e) 
	    		        {
	    		    	makeText("获取订单号异常");
	    		        }
	    	       }
	    	       else
	    	       {
	    	    	   // An empty body is reported as a failure to get an order id.
	    	    	   makeText("获取订单号失败");
	    	       }
	    	    }
	    	    catch(Exception e) 
	    	    {
	    	        e.printStackTrace();
	    	        makeText("网络异常,请重新登录");
	    	    }

	    		
	        }    
	    }
		private void makeText(final String text)
		{
			// Toasts are posted to the UI thread so this can be called from the worker thread and
			// from SDK callbacks.
			KingOfTower.static_BaseKot.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(KingOfTower.static_BaseKot, text, Toast.LENGTH_LONG).show();
				}
			});
		}
		private void startWaiting() 
		{
			// Dismisses any dialog still showing before the reference is replaced, so at most one
			// is visible.
			stopWaiting();
			
			dlg = new ProgressDialog(KingOfTower.static_BaseKot);
			dlg.setMessage("请稍后......");
			dlg.setCancelable(false);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					// Consumes the search key so it cannot close the dialog; other keys pass
					// through, and back is blocked by setCancelable(false).
					if (keyCode == KeyEvent.KEYCODE_SEARCH)
						return true;
					else
						return false;
				}
			});
			dlg.show();
		}
		
		private void stopWaiting() 
		{
			 if (dlg != null && dlg.isShowing()) 
			 {
				 dlg.dismiss();
			 }
		}

		@SuppressWarnings("unused")
		private native static void saveLoginInfo(String openId, String token,
				String nowTime, boolean autologin);
}
