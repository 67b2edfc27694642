/*
 * Describes one API request and turns its reply into an outcome for an ActionHandler. The factory
 * methods set the url, an optional JSON body and whether the action blocks others, then build the
 * AQuery callback. The handler later calls perform, which records the handler and sends the
 * request. A 200 reply whose header.response is "success" runs the success hook and then reports
 * completion. Any other parsed reply reports failure, and a non-200 status or a missing body asks
 * the handler to retry later.
 */
package com.meldaren.action;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.Debug;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	AjaxCallback<JSONObject> callback;
	ActionHandler	handler;
	String url;
	/**
	 * When false, ActionHandler records this action as its blocking action and queues later
	 * commits until the action completes, fails or is put back for retry.
	 */
	boolean allowParallelActions = true;
	Class<JSONObject> type = JSONObject.class;
	/**
	 * Null selects the ajax overload without params; the factories store a JSON StringEntity under
	 * the "%entity" key.
	 */
	Map<String,Object> params = null;
	static protected Gson gson = new Gson();
	
	void perform(AQuery aquery, ActionHandler actionHandler) {
		handler = actionHandler;
		Debug.print("calling: ", url);
		if (params == null) {
			aquery.ajax(url, type, callback);
		} else {
			aquery.ajax(url,  params, type, callback);

		}
	}

	protected void failed(AjaxStatus status) {
		handler.failed(this);
	}
	
	/**
	 * A 200 reply whose header is not "success" or cannot be parsed is logged and reported to the
	 * handler as failed, so a blocking action stops blocking.
	 */
	protected void unexpectedResult(JSONObject json) {
		try {
			Log.w("action result:", json.toString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.failed(this);
	}
	protected void completed() {
		handler.completed(this);
	}

	protected void connectionFailed() {
		handler.retryLater(this);
	}

	public static interface OnSuccess {
		public void onSuccess(JSONObject json);
	}

	/**
	 * Make an action for calling an url
	 */
	public static Action makeAction(String url, final OnSuccess onSuccess) {
		Action action = new Action();
		action.url = url;
		action.makeAjaxHandler(onSuccess);
		return action;
	}

	/**
	 * Builds a blocking request whose body is {"Device": {identifier, device_type, width,
	 * height}}; for a 720 by 1280 screen device_type is "Android-720-1280". The Runnable runs only
	 * on a "success" reply.
	 */
	public static Action makeRegisterDeviceAction(String uuid, int width, int height,
			final Runnable onSuccess) {
		Action action = new Action();
		action.allowParallelActions = false;
		action.url = C.API.ADD_DEVICE;
		Map<String, Object> root = new HashMap<String, Object>();
		Map<String, Object> device = new HashMap<String, Object>();
		device.put("identifier", uuid);
		device.put("device_type", "Android-"+width+"-"+height);
		device.put("width", width);
		device.put("height", height);
		root.put("Device", device);
		action.params = new HashMap<String, Object>(1);
		try {
			action.params.put("%entity", new StringEntity(gson.toJson(root)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		action.makeAjaxHandlerRunnable(onSuccess);
		return action;
	}

	/**
	 * Sends the default locale's country and a one-element languages array under Device; it does
	 * not block other actions and has no success hook.
	 */
	public static Action makeSetLanguageAction() {
		Action action = new Action();
		action.url = C.API.getLanguageCall(App.getUuid());
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();
		Map<String, Object> root = new HashMap<String, Object>();
		Map<String, Object> device = new HashMap<String, Object>();
		device.put("country", country);
		device.put("languages", new String[]{language});
		root.put("Device", device);
		root.put("Application", "WOWcal");
		action.params = new HashMap<String, Object>(1);
		try {
			action.params.put("%entity", new StringEntity(gson.toJson(root)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		action.makeAjaxHandler(null);
		return action;
	}
	
	protected void makeAjaxHandlerRunnable(final Runnable onSuccess) {
		makeAjaxHandler(new OnSuccess() {
			@Override
			public void onSuccess(JSONObject json) {
				if (onSuccess != null) onSuccess.run();
			}
		});
	}
	
	protected void makeAjaxHandler(final OnSuccess onSuccess) {
		callback = new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		    	// A non-200 status or a body that could not be parsed counts as a connection
		    	// problem and goes to retryLater, not to failed.
		    	if (status.getCode()==200 && json!=null) {
		    		try {
		        		// A missing header object or response string throws JSONException, which
		        		// is handled like a non-success response.
		        		if ("success".equals(json.getJSONObject("header").getString("response"))) {
		        			Debug.print(url, " successful");
		        			// The success hook runs before completed, so a blocking action still
		        			// holds the queue while the hook runs.
		        			if (onSuccess != null) onSuccess.onSuccess(json);
		        			completed();
		        		} else {
		        			Debug.print(url, " unexpected result error");
		        			unexpectedResult(json);
		        		}
					} catch (JSONException e) {
						Debug.print(e);
	        			Debug.print(url, " parse error");
						unexpectedResult(json);
					}
		    	} else {
        			Debug.print(url, " connection error");
		    		connectionFailed();
		    	}
		    }
		};
	}
}
