/*
 * Drives ToyDsgUnityActivity through Robolectric's activity controller and checks what the window,
 * the engine and the SDKs end up with. launch() opens the activity with a view link and runs the
 * full setup lifecycle; each test then calls one entry point or lifecycle step. It reads back
 * window flags, returned strings or the "NPAccount" log. Device state comes from
 * StartExample.setDevice after launch, so it is in place only for calls made after that.
 */
package jp.co.callalin.dungeonstrikerg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ToyDsgUnityActivityTest {
	/**
	 * The bars count as hidden only when all three flags are set; barsHidden masks the decor
	 * visibility with them and compares for equality, so any missing flag gives false.
	 */
	private static final int HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private static ActivityController<ToyDsgUnityActivity> launch(String link) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// the flags the activity sets during that lifecycle are already applied.
		return Robolectric.buildActivity(ToyDsgUnityActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
	}

	private static boolean barsHidden(Activity activity) {
		return (activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN) == HIDDEN;
	}

	@Test
	public void startHidesTheBarsKeepsTheScreenOnAndSwallowsBack() {
		ToyDsgUnityActivity activity = launch("x://open").get();
		assertTrue(barsHidden(activity));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Back is swallowed: the activity is not finishing afterwards.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void barsAreHiddenAgainWhenNavigationReturnsOnResumeAndOnFocus() {
		ActivityController<ToyDsgUnityActivity> controller = launch("x://open");
		View decor = controller.get().getWindow().getDecorView();
		int navigationHidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decor.setSystemUiVisibility(navigationHidden);
		// While navigation stays hidden, the visibility listener leaves the flags alone; only a
		// change to 0 (bars shown) makes it re-hide them all.
		decor.dispatchSystemUiVisibilityChanged(navigationHidden);
		assertFalse("navigation still hidden: nothing to do", barsHidden(controller.get()));
		decor.dispatchSystemUiVisibilityChanged(0);
		assertTrue(barsHidden(controller.get()));

		decor.setSystemUiVisibility(navigationHidden);
		// A pause then resume applies the full flags again.
		controller.pause().resume();
		assertTrue(barsHidden(controller.get()));

		decor.setSystemUiVisibility(navigationHidden);
		// Losing focus leaves the partial flags as they are; regaining focus restores all three.
		controller.windowFocusChanged(false);
		assertFalse(barsHidden(controller.get()));
		controller.windowFocusChanged(true);
		assertTrue(barsHidden(controller.get()));
	}

	@Test
	public void launchArgumentsComeFromTheNewestIntent() {
		// str_a and str_b from the link are joined with '|'. Each new intent replaces them, and an
		// intent without them gives "0|0".
		ActivityController<ToyDsgUnityActivity> controller = launch("x://open?str_a=7&str_b=gift");
		assertEquals("7|gift", controller.get().GetArgumentWhenStart_on_AD());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("x://open?str_a=8&str_b=mail")));
		assertEquals("8|mail", controller.get().GetArgumentWhenStart_on_AD());
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals("0|0", controller.get().GetArgumentWhenStart_on_AD());
	}

	@Test
	public void antiCheatReportsTheRefusedLicenceThenEachDetection() {
		ToyDsgUnityActivity activity = launch("x://open").get();
		// The licence is refused during setup, so the activity already reports a detection with a
		// non-zero code and "InitFail". Each later OnHackDetected overwrites both code and info,
		// and GetCookie returns "" because the client never initialised.
		assertTrue(activity.m_hackDetected);
		assertNotEquals(0, activity.m_code);
		assertEquals("InitFail", activity.m_info);
		activity.OnHackDetected(-1, "speed");
		assertEquals(-1, activity.m_code);
		assertEquals("speed", activity.m_info);
		assertEquals("", activity.GetCookie("seed"));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void countryCodesComeFromTheNetworkAndTheLocale() {
		ToyDsgUnityActivity activity = launch("x://open").get();
		// Null certificates are fine here. The network country is read at call time ("jp"), while
		// the locale's country comes from the ko-rKR qualifier, giving "KR".
		StartExample.setDevice(activity, null, "jp");
		assertEquals("jp", activity.GetCountryCodeNetwork());
		assertEquals("KR", activity.GetCountryCodeLocale());
	}

	@Test
	public void keyHashIsTheBase64Sha1OfTheFirstCertificate() throws Exception {
		ToyDsgUnityActivity activity = launch("x://open").get();
		byte[] first = {1, 2, 3};
		StartExample.setDevice(activity, new Signature[] {new Signature(first), new Signature(new byte[] {4})}, "");
		// Only the first certificate's bytes are hashed: Base64 of their SHA-1 plus a trailing
		// newline. The second certificate is ignored, and an empty array gives "".
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(first)) + "\n";
		assertEquals(expected, ToyDsgUnityActivity.getKeyHash(activity));
		StartExample.setDevice(activity, new Signature[0], "");
		assertEquals("", ToyDsgUnityActivity.getKeyHash(activity));
	}

	@Test
	public void accountSdkGetsPermissionAndActivityResults() {
		ToyDsgUnityActivity activity = launch("x://open").get();
		// Both results are handed to NPAccountForUnity, which logs them in call order; RESULT_OK
		// prints as -1 and the null data as "null".
		activity.onRequestPermissionsResult(3, new String[] {"android.permission.CAMERA"}, new int[] {0});
		activity.onActivityResult(7, Activity.RESULT_OK, null);
		assertEquals("onRequestPermissionsResult 3 [android.permission.CAMERA] [0]", ShadowLog.getLogsForTag("NPAccount").get(0).msg);
		assertEquals("onActivityResult 7 -1 null", ShadowLog.getLogsForTag("NPAccount").get(1).msg);
	}
}
