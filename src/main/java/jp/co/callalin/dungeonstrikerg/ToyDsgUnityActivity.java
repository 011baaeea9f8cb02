/*
 * Runs the Unity player as a full-screen activity that keeps the screen on, and links it to
 * Android services. The navigation and status bars are hidden on create, and hidden again when the
 * system shows them, when focus returns and on resume. XigncodeClient is started in onCreate, and
 * its pause, resume and cleanup calls follow the activity lifecycle. A failed start or a later
 * OnHackDetected callback is recorded in three public fields. The data URI of the launch intent,
 * or of the newest intent once onNewIntent has run, is reduced to an "a|b" string, and permission
 * and activity results go to NPAccountForUnity.
 */
package jp.co.callalin.dungeonstrikerg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.nexon.npaccount.NPAccountForUnity;

public class ToyDsgUnityActivity extends UnityPlayerActivity implements
		XigncodeClientSystem.Callback {
	private static final String LOG_TOKEN = "EyeActivityLog";

	private View mDecorView = null;
	/**
	 * Set by onNewIntent. While it is null, GetArgumentWhenStart_on_AD reads getIntent() instead,
	 * so the newest intent always wins.
	 */
	private Intent m_Intent_for_resume = null;
	/**
	 * Only written and logged in this class. An intent without data leaves it as an empty string.
	 */
	private String resumedUri = "";


	/**
	 * OnHackDetected sets this together with m_code and m_info, and this class only ever sets it
	 * to true.
	 */
	public boolean m_hackDetected = false;
	public int m_code = 0;
	public String m_info = "";

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(LOG_TOKEN, "onNewIntent() --------------------");
		super.onNewIntent(intent);
		
		// 인텐트 처리.
		m_Intent_for_resume = intent;
		
		// m_Intent_for_resume already holds this intent, so the argument lookup below parses it
		// and not the intent from getIntent().
		Uri data = m_Intent_for_resume.getData();

		// data가 null 이면 처리를 하지 않음
		if (data == null) {
			resumedUri = "";
		} else {
			resumedUri = data.toString();
		}
		
		Log.i(LOG_TOKEN, "onNewIntent() --->  resumeUri = " + resumedUri);

		// resume중에 실행 아규먼트 회수 (가장 최근 호출된 인텐트 기준)
		String argument = this.GetArgumentWhenStart_on_AD();
		Log.i(LOG_TOKEN, "handleIntent resume-> GetArgumentWhenStart_on_AD  = " + argument);
		
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 소프트 키 지우기
		mDecorView = getWindow().getDecorView();
		// Hides the bars before any listener is attached, so the first frame is already
		// full-screen.
		Disable_SoftKey_on_AD();

		mDecorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
						// A zero HIDE_NAVIGATION bit means the bars became visible, for example
						// after a swipe, so the flags are applied again.
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							Disable_SoftKey_on_AD();
						}
					}
				});

		// A non-zero result is routed through OnHackDetected with info "InitFail". An init failure
		// and a detection therefore end up in the same fields.
		int iXign_init_result = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE", "",this);
		if (iXign_init_result != 0) {
			OnHackDetected(iXign_init_result, "InitFail");
		}
		Log.i(LOG_TOKEN, "xigncode init  = " + iXign_init_result);

		// 슬립모드 금지
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.i(LOG_TOKEN, "FLAG_KEEP_SCREEN_ON");

	}

	// 뒤로 가기 키 무시
	@Override
	public void onBackPressed() {
		// The empty body swallows Back, so the key never reaches super and never finishes this
		// activity.
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// XignCode 종료시키기
		XigncodeClient.getInstance().cleanup();
		Log.i(LOG_TOKEN, "xigncode onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		// XignCode 일시 정지
		XigncodeClient.getInstance().onPause();
		Log.i(LOG_TOKEN, "xigncode onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Disable_SoftKey_on_AD();

		// XignCode 다시 재개
		XigncodeClient.getInstance().onResume();
		Log.i(LOG_TOKEN, "xigncode onResume");
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Disable_SoftKey_on_AD();
		}
		// Called on every focus change, not only on gain, so the Unity player sees both
		// directions.
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		NPAccountForUnity.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		
		NPAccountForUnity.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}

	

	// 실행 아규먼트 회신함수 AD.
	public String GetArgumentWhenStart_on_AD() {
		Log.i(LOG_TOKEN, " 1 GetArgumentWhenStart_on_AD");
		Intent intent;
		// Falls back to the launch intent until onNewIntent has stored a newer one.
		if (m_Intent_for_resume == null) {
			intent = getIntent();
		} else {
			intent = m_Intent_for_resume;
		}
		// Returned unchanged when the chosen intent carries no data URI.
		String str_final = "0|0";

		Uri data = intent.getData();
		if (data == null) {
			Log.i(LOG_TOKEN, " arg is null ");
		} else {
			// data 중에 필요한 query 들만 회신
			String str_a = data.getQueryParameter("str_a");
			String str_b = data.getQueryParameter("str_b");
			// A missing parameter comes back as null and is concatenated as the text "null". For
			// example, a URI with only str_a=5 yields "5|null".
			str_final = str_a + "|" + str_b;
			Log.i(LOG_TOKEN, " arg str_a=" + str_a);
			Log.i(LOG_TOKEN, " arg str_b=" + str_b);
			Log.i(LOG_TOKEN, " arg str_final=" + str_final);
		}
		Log.i(LOG_TOKEN, " 2 GetArgumentWhenStart_on_AD final ="	+ str_final);
		return str_final;
	}

	private	void Disable_SoftKey_on_AD()
	{

		mDecorView = getWindow().getDecorView();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			// From KitKat on, the layout flags let the content fill the space behind the bars, and
			// IMMERSIVE_STICKY lets a swipe show them only briefly.
			mDecorView
			.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

	}
	@Override
	public void OnHackDetected(int code, String info) {
		// %08X prints the code as eight hex digits, so a code of 255 logs as 000000FF.
		Log.e(LOG_TOKEN, String.format("code: %08X info: %s", code, info));
		m_hackDetected = true;
		m_code = code;
		m_info = info;
	}

	@Override
	public void OnLog(String msg) {
		
	}

	@Override
	public int SendPacket(byte[] buffer) {
		return 0;
	}
	
	public String GetCookie(String seed)
	{
		Log.i(LOG_TOKEN, "AD ] XIGN seed: " + seed);
		
		// The result comes straight from the client for the given seed and is logged before it is
		// returned.
		String str_cookie = XigncodeClient.getInstance().getCookie2(seed);

		Log.i(LOG_TOKEN, "AD ] XIGN CK: " + str_cookie);
		return str_cookie;
	}
	
	public void SetUserInfoOnXigncode(String userinfo)
	{
		XigncodeClient.getInstance().setUserInfo(userinfo);
		Log.i(LOG_TOKEN, "SetUserInfoOnXigncode userinfo: " + userinfo);
	}

	public String GetCountryCodeNetwork()
	{
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.getNetworkCountryIso();
	}

	public String GetCountryCodeLocale()
	{
		return getResources().getConfiguration().locale.getCountry();
	}
	
	/**
	 * SHA-1 of the first signing certificate, Base64 with DEFAULT flags, so the 20-byte digest
	 * gives 28 characters plus a trailing newline. Returns "" when there are no signatures or the
	 * lookup fails.
	 */
	public static final String getKeyHash(Context context) {
	    try {
	        // GET_SIGNATURES is what fills info.signatures. Without that flag the array is not
	        // populated.
	        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	        Signature[] signatures = info.signatures;
	        if (signatures.length != 0) {
	            Signature signature = signatures[0];
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String s = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            Log.i(LOG_TOKEN, "KeyHash: " + s);
	            return s;
	        }

	    } catch (PackageManager.NameNotFoundException e) {
	        Log.i(LOG_TOKEN, "getKeyHash Error: " + e.getMessage());
	    } catch (NoSuchAlgorithmException e) {
	    	Log.i(LOG_TOKEN, "getKeyHash Error: " + e.getMessage());
	    }
	    return "";
	}
	
}
