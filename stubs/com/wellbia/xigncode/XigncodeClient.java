// Stand-in for the anti-cheat client, which is not served. It holds no licence and can check none,
// so initialize always refuses with a non-zero code and the client never becomes initialised.
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
	private static final int LICENSE_REFUSED = 1;
	private static final XigncodeClient instance = new XigncodeClient();

	private String userInfo = "";

	public static XigncodeClient getInstance() {
		return instance;
	}

	public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
		return LICENSE_REFUSED;
	}

	/** Not initialised, so there is no cookie to give. */
	public String getCookie2(String seed) {
		return "";
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void cleanup() {
	}
}
