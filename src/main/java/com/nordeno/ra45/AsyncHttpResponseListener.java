package com.nordeno.ra45;

import java.io.InputStream;

// intermediate class to redirect the handling of http response from 
// async call to response handler
public interface AsyncHttpResponseListener
{
	/**
	 * Implementations here treat status 0 as success and statuses 1 or 2 as failure.
	 */
	void before();
	void after(int status, InputStream result_data);
}
