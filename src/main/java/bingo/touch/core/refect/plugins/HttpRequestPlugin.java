/*
 * Serves JavaScript "ajax" calls over HTTP with the HttpRequest library, and "ajaxWSDL" calls as
 * SOAP requests through ksoap2. execute reads positional arguments and runs the request either on
 * Cordova's thread pool or on the calling thread. Every final result goes through stopProgress,
 * then a success or error callback, then WakeupMessage, which assigns window.callbackWakeUp on the
 * current page. For HTTP, an SSO token from the activity is added as a Bearer header, and a 401
 * status refreshes the token and retries recursively.
 */
package bingo.touch.core.refect.plugins;

import android.util.Log;

import bingo.touch.core.refect.BTActivity;
import bingo.touch.core.refect.BTLinkActivity;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public  class HttpRequestPlugin extends CordovaPlugin{
	/**
	 * Initial 401 retry budget: with 3, a request is tried at most four times.
	 */
	public static int RETRY_TIME  = 3;//重试3次
	/**
	 * Set on every execute call and used for the token lookup, asset access and the wake-up
	 * script.
	 */
	private BTActivity activity;
	private String TAG = "HttpRequestPlugin";
	
	@Override
	public boolean execute(String actions, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		activity = (BTActivity)this.cordova.getActivity();
		boolean retValue = false;
		if(actions.equals("ajax")){
			// Argument layout: 0 url, 1 data, 2 method, 3 async flag, 4 contentType, 5 headers, 6
			// timeout. A missing entry throws JSONException out of execute before any request is
			// sent.
			final String url = args.getString(0);
			final JSONObject data = args.getJSONObject(1);
			final String method = args.getString(2);
			final boolean isAsync = args.getBoolean(3);
			final JSONObject headers = args.getJSONObject(5);
			final String contentType = args.getString(4);
			final int timeout = args.getInt(6);
			
			final Iterator<String> iter = headers.keys();
			
			// A mutable copy, because sendHttpRequest adds and removes Authorization in it.
			final Map<String ,String> headersMap = new HashMap<String ,String>();
			while(iter.hasNext()){
				String key = iter.next();
				String value =  headers.getString(key);
				headersMap.put(key,value);
			}
			
				// A synchronous request blocks the thread that called execute until the callback
				// has been sent.
				if(isAsync){
					this.cordova.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							try {
								sendHttpRequest(url, data, method, contentType,headersMap, timeout, callbackContext,RETRY_TIME);
							} catch (JSONException e) {
								e.printStackTrace();
								callbackContext.error(e.getMessage());
							}
						}
					});
				}else{
					sendHttpRequest(url, data, method, contentType,headersMap, timeout, callbackContext,RETRY_TIME);
				}
			
			// true tells Cordova the action was accepted; the actual result arrives through
			// callbackContext.
			retValue = true;
		}
		else if(actions.equals("ajaxWSDL")){
			CallWSDL(args, callbackContext);
			retValue = true;
		}
		return retValue;
	}
	
	/**
	 * 以WSDL方式调用Web服务。
	 * @param args
	 * @param cc
	 * @throws JSONException
	 */
	private void CallWSDL(JSONArray args,final CallbackContext cc) throws JSONException{
		
		//method name:
		String methodName = args.getString(0);
		// Argument layout: 0 method name, 1 data, 2 namespace, 3 url, 4 async flag, 5 timeout.
		// Example: namespace "urn:svc/" and method "Add" give the SOAP action "urn:svc/Add".
		String namespace = args.getString(2);
		String url = args.getString(3);
		
		final String soapActionUri = namespace + methodName;
		
		final SoapObject request = new SoapObject(namespace, methodName);
		
		JSONObject data = args.getJSONObject(1);
		
		if(!data.equals(null)){
			Iterator<String> iter = data.keys();
			while(iter.hasNext()){
				String key = iter.next();
				// Every data value is sent as a string property, in the order the keys iterate.
				String val = data.getString(key);
				request.addProperty(key,val);
			}
		}
		
		
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = request;
		// URLs containing ".asmx" switch the envelope into ksoap2's .NET mode.
		if(url.contains(".asmx")){
			envelope.dotNet = true;	//AMSX文件及其响应
		}
		envelope.setOutputSoapObject(request); 
		
		final int timeout = args.getInt(5);//时长
		final HttpTransportSE transport = new HttpTransportSE(url,timeout);
		
		final boolean isAsync = args.getBoolean(4);
		if(isAsync){
			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						transport.call(soapActionUri, envelope);
						// Only the first property of the response body is returned, as a string. A
						// bodyIn that is not a SoapObject throws and takes the error path.
						SoapObject objRet = (SoapObject) envelope.bodyIn;
						String res = objRet.getProperty(0).toString();
						Log.i(TAG, res);
						stopProgress();
						Log.i(TAG, "开始执行回调...");
						cc.success(res);
						WakeupMessage();
						Log.i(TAG, "结束执行回调...");
					} catch (Exception e) {
						e.printStackTrace();
						stopProgress();
						cc.error(e.getMessage());
						WakeupMessage();
					}
				}
			});
		}else{
			try{
				transport.call(soapActionUri, envelope); 
				SoapObject objRet = (SoapObject) envelope.bodyIn;
				String res = objRet.getProperty(0).toString();
				Log.i(TAG, res);
				Log.i(TAG, "开始执行回调。。。");
				stopProgress();
				cc.success(res);
				WakeupMessage();
			}catch(Exception e){
				e.printStackTrace();
				stopProgress();
				cc.error(e.getMessage());
				WakeupMessage();
			}
		}
	}
	
	private void logReq(String url,String inf){	
		// Logs the URL with a local timestamp, tagged Start, End or Callback to mark each stage.
		SimpleDateFormat df =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		LOG.d(TAG,inf + " Request:" + url + " at :" + df.format(new Date()));
	}
	
	/**
	 * 从ASSET目录加载加载文件流。
	 * @param fileName
	 * @return
	 */
	public InputStream getFromAssets(String fileName){ 
		// Returns null when the asset cannot be opened; the IOException is only logged.
		InputStream is = null;
		try {
			is = activity.getResources().getAssets().open(fileName); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
    }
	 
	
	private void sendHttpRequest(String url,JSONObject data,String method,String contentType,Map<String,String> headers, int timeout,final CallbackContext cc,int retry_time) throws JSONException{
		logReq(url,"Start");
		int errorNum = 0;
		JSONObject retValue = new JSONObject();
		// Authorization is added from SSO_ACCESSTOKEN only if the caller sent none. ownToken
		// records this so a retry can drop the header and pick up the refreshed token.
		Object tokenObject = activity.getRuntimeVariable("SSO_ACCESSTOKEN", null);
		boolean ownToken = ! headers.containsKey("Authorization");
		if(ownToken && tokenObject != null){
			headers.put("Authorization", "Bearer "+tokenObject);
		}

		Map<String,String> params = new HashMap<String,String>();
		Iterator<String> iter = data.keys();
		while(iter.hasNext()){
			String key = iter.next();
			String value =  data.getString(key);
			params.put(key, value);
		}
		try{
			String certPassword = headers.get("certPassword");
			if(certPassword == null){
			}
			String cert = headers.get("cert");
			getFromAssets("www/certssl.bks");
			
			String host = headers.get("host");
			if(host == null){
			}
			
			HttpRequest hr = null;
			if(method.equalsIgnoreCase("GET")){
				// With GET, data entries become URL query parameters, encoded because of the true
				// flag.
				hr = HttpRequest.get(url,params, true).connectTimeout(timeout)
						.readTimeout(timeout)
						.headers(headers);
			}
			else if(method.equalsIgnoreCase("POST")){
				// With POST, data whose "orgin" is "stream" forces a JSON body. Form content is
				// sent as UTF-8 form fields, and every other content type is sent as data's JSON
				// text with an application/json header.
				boolean isStream = data.optString("orgin","").equals("stream");
				if(isStream == true){
					contentType = "application/json";
				}
				
				if(contentType.equalsIgnoreCase("application/x-www-form-urlencoded")){
				 	hr = HttpRequest.post(url).connectTimeout(timeout).readTimeout(timeout).headers(headers).contentType("application/x-www-form-urlencoded", "UTF-8").form(params, "UTF-8");
				}
				else if(contentType.equalsIgnoreCase("application/json")){
					ByteArrayInputStream bis = new ByteArrayInputStream(data.toString().getBytes());
					hr = HttpRequest.post(url).connectTimeout(timeout).readTimeout(timeout).headers(headers).contentType("application/json", "UTF-8").send(bis);
				}
				else{
					hr = HttpRequest.post(url).connectTimeout(timeout).readTimeout(timeout).headers(headers)
							.contentType("application/json", "UTF-8").send(data.toString());
				}
			}
			else{
				// Any other method is reported through the catch below with code 0.
				throw new HttpRequest.HttpRequestException(new IOException("Unsupported method: " + method));
			}
			
			// The status is kept in errorNum before the body is read, so a failure while reading
			// the body still reports it.
			errorNum = hr.code();
			int code = errorNum;
			String body = hr.body();

			
			retValue.put("code", code);
			retValue.put("returnValue", body);
			
			 if( code >= 200 && code < 300){
				 //success.
				 stopProgress();
				 logReq(url,"End");
				 cc.success(retValue);
				 logReq(url,"Callback");
				 WakeupMessage();
			 }
			 //无权限请求，与目前服务端要求的token不一致
			 else if(code == 401 && retry_time > 0){
				 // On a 401 with retries left, a BTLinkActivity refreshes the token, the header
				 // this method added is removed, and the request is repeated with one fewer retry.
				 // No callback is sent until the last attempt. Example: budgets 3, 2, 1, 0; a
				 // fourth 401 at 0 goes to the error branch.
				 if(cordova.getActivity() instanceof BTLinkActivity){
					 BTLinkActivity btla =(BTLinkActivity) cordova.getActivity();
					 btla.refreshAccessToken();
				 }
				 if(ownToken){
					 headers.remove("Authorization");
				 }
				 sendHttpRequest(url, data, method, contentType, headers, timeout, cc, retry_time - 1);
			 } 
			else{
				// Non-2xx codes, and a 401 once the budget is spent, return {code, returnValue} as
				// an error.
				stopProgress();
				cc.error(retValue);
				WakeupMessage();
			 }
		}catch(HttpRequest.HttpRequestException e){
			// The code is 0 if the request failed before a status arrived, and returnValue carries
			// the full stack trace.
			retValue.put("code", errorNum);
			retValue.put("returnValue", getStackMessage(e));
			e.printStackTrace();
			stopProgress();
			cc.error(retValue);
			WakeupMessage();
		}
	}
	
	/**
	 * Empty hook that subclasses can override; it runs before every final callback.
	 */
	protected void stopProgress(){};
	
	protected String getStackMessage(Throwable e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	protected void WakeupMessage(){
		// The random value makes each assignment differ from the last.
		activity.appView.sendJavascript("window.callbackWakeUp=" + Math.random());
	}
	
}
