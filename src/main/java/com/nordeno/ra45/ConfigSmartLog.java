package com.nordeno.ra45;

public class ConfigSmartLog {
	/**
	 * These are compile-time constants, so code that reads them must be rebuilt when they change.
	 */
	public static final boolean DEBUG_MODE = true;
	/**
	 * DEBUG_WS : if true, debug log will display all infomations about data
	 * webservice: curl, time after send request, data server response
	 */
	public static final boolean DEBUG_WS = true;
	/**
	 * DEBUG_DB : if true, debug log will display all informations about SQLite
	 * task tags: update DB, insert DB, delete DB
	 */
	public static final boolean DEBUG_DB = false;
}
