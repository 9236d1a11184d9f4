/*
 * Copies six string fields from a user JSON object. getString throws JSONException when any key is
 * missing, so an incomplete object yields no user.
 */
package com.melmevel.api;

import org.json.JSONException;
import org.json.JSONObject;

public class EumakhUser {
	public String 
		USER_ID, 
		NAME, 
		FIRST_NAME, 
		LAST_NAME, 
		SIGNUP_DATE, 
		SESSION_KEY;
	
	public EumakhUser(JSONObject user) throws JSONException {
		this.USER_ID = user.getString("id");
		this.NAME = user.getString("name");
		this.FIRST_NAME = user.getString("first_name");
		this.LAST_NAME = user.getString("last_name");
		this.SIGNUP_DATE = user.getString("signup_date");
		this.SESSION_KEY= user.getString("session_key");
	}
}
