/*
 * Parsed session poll reply carrying the server's current date, a logged-in flag and a user id,
 * all three annotated with the data path; the manager keeps the latest one.
 */
package com.garlavo.android.sporttv.api.bean;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

public class SessionCheck implements CommonParser.IXMLObject {
	@AutoFill(path = "data")
	private String currentDate;
	@AutoFill(path = "data")
	private boolean isLoggedIn;
	@AutoFill(path = "data")
	private String uid;

	public String getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
