/*
 * Handles an HTTP response by reading the body as UTF-8 text, trying to parse it as a JSON object,
 * and passing both forms to processIfResponseSuccess(); status 1 or 2 calls
 * processIfResponseFail() instead. The default hooks only log, so subclasses override them to act
 * on the result.
 */
package com.nordeno.ra45;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class AsyncHttpResponseProcessJSON implements AsyncHttpResponseListener {
	private static final String TAG = "AsyncHttpResponseProcessJSON";

	public void before() {

	}

	/**
	 * Any status other than 0, 1 or 2 is ignored.
	 */
	public void after(int status, InputStream result_data) {
		switch (status) {
		// success
		case 0:
			processHttpResponse(result_data);
			break;
		case 1:
		case 2:
			try {
				processIfResponseFail();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// other cases
		}
	}

	/**
	 * Convert InputStream to String
	 * 
	 * @param is
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String convertStreamToString(InputStream is)
			throws UnsupportedEncodingException {
		// Each line gets a trailing newline, including the last, so line breaks all become "\n".
		// On an IOException mid-read the text read so far is returned, and the stream is closed in
		// either case.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	private void processHttpResponse(InputStream result_data) {
		try {
			long start = System.currentTimeMillis();
			String resp = convertStreamToString(result_data);
			JSONObject jsonObj = null;

			// A body that isn't a JSON object leaves jsonObj null, and the success hook still runs
			// with the raw text and null.
			try {
				jsonObj = new JSONObject(resp);
			} catch (Exception e) {
			}
			if (jsonObj == null)
				DebugLog.v("ERROR",
						"processHttpResponse : Can't extract JSON data from server response");

			// The measured time covers reading and parsing only.
			long end = System.currentTimeMillis();
			DebugLog.d("ProcessJSOn", "JSON Parser Convert ok " + (end - start)
					+ "ms taken");
			DebugLog.i(TAG, "Webservice response :" + resp);
			processIfResponseSuccess(resp, jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processIfResponseSuccess(String response_string,
			JSONObject response_json) {
		DebugLog.i(TAG, "Process if response is success ===================");
	}

	/*
	 * Will be executed if can not connect to server
	 */
	public void processIfResponseFail() {
		DebugLog.e(TAG, "Process if response is fail ===================");
	}
}
