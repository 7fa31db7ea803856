/*
 * Callback contract for a web-service call: success delivers raw text and parsed JSON, otherwise
 * onWSError() is called.
 */
package com.nordeno.ra45;

import org.json.JSONObject;

public interface APIdataListener
{
	void OnSuccess(String result_string, JSONObject result_json);
	void onWSError();
}
