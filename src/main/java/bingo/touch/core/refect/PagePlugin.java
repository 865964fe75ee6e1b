/*
 * Runs a stack of web views inside the hosting BTActivity as app pages, driven by Cordova actions
 * that execute dispatches. "loadUrl" creates a web view and pushes a PageInfo onto
 * activity.pageStack, "back" pops the top page and animates the previous one in, and "closePage"
 * pops entries without animating. All actions share the activity's pageStack, root container and
 * appView (the visible page). View work is posted to the UI thread, and loadUrl and back share one
 * static click timer.
 */
package bingo.touch.core.refect;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import bingo.touch.core.AnimationManager;
import bingo.touch.core.AnimationType;
import bingo.touch.core.PairAnimation;

import java.util.UUID;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlugin extends CordovaPlugin {

	/**
	 * Reassigned from this.cordova at the start of each action and read later by the Runnables and
	 * animation listeners.
	 */
	private BTActivity activity = null;
	private String TAG = "PagePlugin";
	private int backFlag = 0;
	/**
	 * Static, so the double-click window is shared by every PagePlugin instance.
	 */
	private static long lastClickTime;

	@Override
	public boolean execute(String actions, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// Handled actions return true; unknown ones are left to CordovaPlugin.execute.
		boolean retValue = true;
		if (actions.equals("loadUrl")) {
			loadPage(args);
		} else if (actions.equals("getPageParams")) {
			getPageParams(callbackContext);
		} else if (actions.equals("back")) {
			loadBack(args, callbackContext);
		} else if (actions.equals("refresh") ){
			refreshPage();
		} else if(actions.equals("getCurrentUri")){
			getUri(callbackContext);
		} else {
			if(actions.equals("closePage")){
				closePage(args,callbackContext);
			}else{
				retValue = super.execute(actions, args, callbackContext);
			}
		}

		return retValue;
	}
	
	/**
	 * The timestamp only moves on accepted calls. Example: accepted at 1000 ms, a call at 1300
	 * gives 300 and is rejected, and a call at 1600 gives 600 and is accepted. A gap of 0 ms is
	 * not treated as a double click.
	 */
	public static boolean isFastDoubleClick() {
	    long time = System.currentTimeMillis();
	    long timeD = time - lastClickTime;
	    if (0 < timeD && timeD < 500) {   
	        return true;   
	    }   
	    lastClickTime = time;   
	    return false;   
	}

	/**
	 * 页面跳转处理。
	 * 
	 * @param args parameter
	 */
	private void loadPage(JSONArray args) {
		// Because loadBack uses the same timer, a back within 500 ms of a load is also dropped.
		if(isFastDoubleClick()){
			return;
		}
		
		try {
			JSONObject obj = args.getJSONObject(0);
			String url = obj.getString("url");
			JSONObject data = obj.optJSONObject("params");
			String pageuuid = UUID.randomUUID().toString();
			String realUrl = "";
			// Example: "a.html" becomes "a.html?randomId=<uuid>" and "a.html?x=1" becomes
			// "a.html?x=1&randomId=<uuid>". The same uuid is stored in the PageInfo, so every
			// pushed URL is distinct.
			if (url.indexOf("?") > 0) {
				realUrl = url + "&randomId=" + pageuuid;
			} else {
				realUrl = url + "?randomId=" + pageuuid;
			}
			// optString gives "" when slideType is absent, and valueOf then throws, so a missing
			// or unknown type falls back to "left".
			String animateType = obj.optString("slideType");
			try {
				AnimationType.valueOf(animateType);
			} catch (Exception e) {
				LOG.d(TAG,"Cannot found this kind of AnimationType:" + animateType);
				animateType = "left";
			}
			
			activity = (BTActivity) this.cordova;
			final String __realUrl = realUrl;
			final String __animateType = animateType;
			// The web view is created and added on the UI thread, so the stack grows only when
			// this Runnable runs, not when loadPage returns.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CordovaWebView nextWebView = activity.createWebView();
					activity.postMessage("isInputUrl", false);
					activity.root.addView(nextWebView);
					nextWebView.loadUrl(__realUrl);
					// The stored slide type is what loadBack later uses to choose the return
					// animation.
					activity.pageStack.add(new PageInfo(nextWebView, __realUrl, data,pageuuid,__animateType));
					activity.isFirstWebview = false;
					LOG.d(TAG,"Current Webview Count:" + activity.pageStack.size());
				}
			});

		} catch (JSONException e) {
			// A missing "url" only logs here; no callback is sent.
			e.printStackTrace();
		}
	}

	/**
	 * 页面回退的动画处理。
	 * 
	 * @param args
	 * @param ctx
	 */
	private void loadBack(final JSONArray args, final CallbackContext ctx) {
		if(isFastDoubleClick()){
			return;
		}
		activity = (BTActivity) this.cordova;
		if (activity.isFinishing())
			return;
		// The page is popped on the calling thread, and the views are only touched later on the UI
		// thread.
		LOG.d(TAG, "Page back,current size:" + activity.pageStack.size());
		
		//强制关闭程序
		if(activity.pageStack.size() <= 1){
			//注销webview
			if(activity.pageStack.size() == 1){
				final CordovaWebView lastWebView = activity.pageStack.pop().getWebView(); 
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lastWebView.destroy();
					}
				});
			}
			activity.getActivity().finish();
			return;
		}
		// The popped page is the one leaving; the new top of the stack is the page to reveal.
		final PageInfo pageInfo = activity.pageStack.pop();
		final CordovaWebView nextWebView = activity.pageStack.lastElement().getWebView();
		final CordovaWebView currentWebView = pageInfo.getWebView();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The popped page's slide type goes through getOptSlideType, and getPairAnimation
				// with true returns the in/out pair for a back move.
				String animateStr = AnimationManager.getOptSlideType(pageInfo.getSlideType());
				PairAnimation animation = AnimationManager.getPairAnimation(activity,AnimationType.valueOf(animateStr), true);
				Animation pinAnimation = animation.getInAnimation();
				Animation poutAnimation = animation.getOutAnimation();
				
				//使用前一个webview来展示备份处理。
				pinAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					// Only after the in animation finishes are the old appView hidden, the
					// revealed view focused and made appView. Then a non-blank args[0] is run as
					// JavaScript, followed by the wake-up assignment.
					@Override
					public void onAnimationEnd(Animation animation) {
						//重新设定DOMDocument
						activity.appView.setVisibility(View.GONE);
						//设置显示DOMDocument
						nextWebView.setVisibility(View.VISIBLE);
						nextWebView.clearFocus();
						nextWebView.setFocusable(true);
						nextWebView.requestFocus();
						//重新设定当前页面.
						activity.appView = nextWebView;
						//Callback
						try{
							// A missing args[0] throws here and is only logged, after the view
							// switch has already happened.
							String msg = args.getString(0);
							if(!msg.trim().isEmpty()){
								LOG.d(TAG, "excute:" + msg);
								activity.appView.sendJavascript(msg);
								//唤醒JS主线程
								activity.appView.sendJavascript("window.callbackWakeUp=" + Math.random());
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
				});
				
				nextWebView.startAnimation(pinAnimation);
				
				poutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					// The leaving view is removed from root and destroyed once its slide-out ends,
					// so it stays on screen while it animates.
					@Override
					public void onAnimationEnd(Animation animation) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//remove webview from root.
								activity.root.removeView(currentWebView);
								//remove webview all views.
								currentWebView.removeAllViews();
								//destroy webview
								currentWebView.destroy();
							}
						});
					}
				});
				// The out animation runs on activity.appView, the page visible when the Runnable
				// starts.
				activity.appView.startAnimation(poutAnimation);
			}
		});

	}
	
	/**
	 * Pops up to "step" pages and never goes below one page, with no callback. Example: size 5 and
	 * step 3 leave 2; size 3 and step 5 leave 1; the default step 0 pops nothing.
	 */
	private void closePage(JSONArray args,CallbackContext ctx){
		activity = (BTActivity) this.cordova;
		if (activity.isFinishing())
			return;
		if (activity.pageStack.isEmpty())
			return;
		try {
			JSONObject obj = args.getJSONObject(0);
			int step = obj.optInt("step", 0);
			if (activity.pageStack.size() > 1) {
				for (int i = 0; i < step && activity.pageStack.size() > 1; i++) {
					PageInfo pageInfo = activity.pageStack.pop();
					Log.i(TAG, "跳过页面:" + pageInfo.getUrl());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 获取页面传递进来的参数
	 * 
	 * @param ctx
	 */
	private void getPageParams(CallbackContext ctx) {
		// Requires a non-empty pageStack, since Stack.lastElement throws on an empty stack. When
		// no params were passed, the JSON text "{}" is returned.
		activity = (BTActivity) this.cordova;
		PageInfo pageInfo = activity.pageStack.lastElement();
		if (pageInfo.getParams() != null) {
			ctx.success(pageInfo.getParams());
		} else {
			ctx.success("{}");
		}
	}
	
	/**
	 * 刷新当前页面
	 */
	private void refreshPage() {
		activity = (BTActivity) this.cordova;
		// The isRefresh message goes to the current page before its reload is posted to the UI
		// thread.
		activity.appView.postMessage("isRefresh", true);
		//更新页面刷新状态。
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.appView.reload();
			}
		});
	}
	
	private void getUri(final CallbackContext cc){
		activity = (BTActivity) this.cordova;
		// The URL is read on the UI thread, so the callback fires from there and after getUri
		// returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = activity.appView.getUrl();
				cc.success(url);
			}
		});
	}
}
