/*
 * Tests the default security keyboard in an activity holding two security edit texts inflated from
 * a layout compiled by aapt. The first has a four-character maximum, password off and encryptor
 * null; the second has number input type. Keys are pressed by searching the keyboard's view tree
 * for a tag or label. A replaced input statistician records inputs, deletes and resets, so one
 * string shows the typed sequence. The tests cover the number pad with encryption on done, the
 * letter and symbol layouts with the maximum length and cancel, and hiding after the activity's
 * window is removed.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.common.security.CBRSA;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.messagecenter.CBTopActivityManager;
import com.lanvelix.cbframework.securitykeyboard.CBInputStatistician;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboardListener;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboardInputChangeListener;
import com.lanvelix.cbframework.stubserver.CBStubServer;

import java.io.File;
import java.nio.file.Files;
import java.security.interfaces.RSAKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CBDefaultSecurityKeyboardTest {

	/**
	 * Host activity that records each view passed to onInputChange.
	 */
	public static class Host extends Activity implements CBSecurityKeyboardInputChangeListener {
		final List<View> changes = new ArrayList<View>();

		@Override
		public void onInputChange(View view) {
			changes.add(view);
		}
	}

	/**
	 * Opening of a security edit text element. Each use appends its own attributes and closes the
	 * tag.
	 */
	static final String FIELD = "<com.lanvelix.cbframework.securitykeyboard.impl.CBDefaultSecurityEditText android:layout_width='9px' android:layout_height='9px' ";
	/**
	 * Statistician trace: characters as typed, < for a delete and | for a reset.
	 */
	final StringBuilder stats = new StringBuilder();
	CBDefaultSecurityKeyboard kb;
	Host host;
	EditText plain;
	EditText pin;

	@Before
	public void setUp() throws Exception {
		CBTestSupport.initFramework();
		kb = CBDefaultSecurityKeyboard.INSTANCE;
		CBFramework.setSecurityKeyboard(kb);
		kb.setInputStatistician(new CBDefaultInputStatistician() {
			public void input(char c) { stats.append(c); }
			public void delete() { stats.append('<'); }
			public void reset() { stats.append('|'); }
		});
		host = Robolectric.buildActivity(Host.class).setup().get();
		// The keyboard works with the top activity, so the host is marked resumed before any field
		// is focused.
		CBTopActivityManager.onActivityResume(host);
		ViewGroup root = (ViewGroup) LayoutInflater.from(host).inflate(layout("<LinearLayout xmlns:android='http://schemas.android.com/apk/res/android' android:layout_width='match_parent' android:layout_height='match_parent'>"
				+ FIELD + "android:maxLength='4' android:password='false' encryptor='null'/>" + FIELD + "inputType='number'/></LinearLayout>"), null);
		host.setContentView(root);
		plain = (EditText) root.getChildAt(0);
		pin = (EditText) root.getChildAt(1);
	}

	/** The layout compiled by aapt, as a host app's layouts are. */
	static XmlPullParser layout(String xml) throws Exception {
		// aapt compiles the XML into a package. Its layout entry is read from the zip and wrapped
		// in an XmlBlock through reflection, which yields the parser LayoutInflater takes.
		File dir = Files.createTempDirectory("kb").toFile();
		new File(dir, "res/layout").mkdirs();
		Files.write(new File(dir, "res/layout/l.xml").toPath(), xml.getBytes("UTF-8"));
		// A non-zero aapt exit code fails the test, and inheritIO sends aapt's messages to the
		// test output.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", "cbframework/src/main/AndroidManifest.xml", "-S", dir + "/res", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/l.ap_").inheritIO().start().waitFor());
		ZipFile zip = new ZipFile(new File(dir, "l.ap_"));
		byte[] data = zip.getInputStream(zip.getEntry("res/layout/l.xml")).readAllBytes();
		Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"), ClassParameter.from(byte[].class, data));
		return ReflectionHelpers.callInstanceMethod(block, "newParser");
	}

	/**
	 * Runs the main looper after each click, so work posted by one key is done before the next key
	 * is pressed.
	 */
	void press(String... keys) {
		for (String key : keys) {
			assertTrue(key, click(ReflectionHelpers.getField(kb, "keyboardView"), key));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first search that clicks the first view whose tag equals the key, or, for a view
	 * without a tag, whose button text does. Returns false when no view matches.
	 */
	static boolean click(View v, String key) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), key)) {
					return true;
				}
			}
		} else if (key.equals(v.getTag()) || v.getTag() == null && key.equals(((Button) v).getText().toString())) {
			return v.performClick();
		}
		return false;
	}

	/**
	 * Advances the main looper 200 ms so that delayed show and hide work completes.
	 */
	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void numberPadTypesMaskedAndEncryptsOnDone() throws Exception {
		// Focusing the plain field and then the pin leaves the keyboard showing for the pin.
		plain.requestFocus();
		idle();
		pin.requestFocus();
		idle();
		assertTrue(kb.isShowing());
		// The number pad shows each digit as *, and the delete key removes the last one, so typing
		// 1, 2, delete, 3 leaves two masks.
		press("1", "2", "删除", "3", "完成");
		assertEquals("**", pin.getText().toString());
		RSAKey key = ReflectionHelpers.callStaticMethod(CBStubServer.class, "loadPrivateKey");
		// On done the tag holds the RSA-encrypted input as base64. Decrypting it with the stub
		// server's private key gives back 13.
		assertEquals("13", new String(CBRSA.decrypt(key, CBConverter.base64ToBytes((String) pin.getTag())), "UTF-8"));
		idle();
		assertFalse(kb.isShowing());
		// The trace starts with two resets and then shows 1, 2, a delete and 3. Four input changes
		// were reported, the first of them for the pin.
		assertEquals("||12<3", stats.toString());
		assertEquals(4, host.changes.size());
		assertEquals(pin, host.changes.get(0));
	}

	@Test
	public void lettersSymbolsMaxLengthDeleteAndCancel() throws Exception {
		plain.performClick();
		idle();
		// Delete on the empty field is not recorded, and the shift key yields a capital W. The
		// symbol [ fills the fourth place, so the four-character maximum refuses a and leaves it
		// unrecorded. The last delete removes [, leaving qW1.
		press("删除", "q", "大写", "W", "123", "1", "#+=", "[", "ABC", "a", "删除", "完成");
		assertEquals("qW1", plain.getText().toString());
		// With encryptor null, the tag holds the plain text.
		assertEquals("qW1", plain.getTag());
		assertEquals("|qW1[<", stats.toString());
		idle();
		assertFalse(kb.isShowing());
		plain.performClick();
		idle();
		// Cancel sets the tag to an empty string and hides the keyboard.
		press("z", "取消");
		assertEquals("", plain.getTag());
		idle();
		assertFalse(kb.isShowing());
	}

	/**
	 * At xhdpi density a size in pixels differs from the same number in dp or sp, so the text size
	 * checks can tell the units apart.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void hideGivesBackOnlyWhatShowTookAndOutlivesTheActivity() throws Exception {
		WebView web = new WebView(host);
		((ViewGroup) plain.getParent()).addView(web, new LinearLayout.LayoutParams(9, 9));
		idle();
		// The keyboard is shown for a WebView with a null third argument. Hiding must put the web
		// view's height back to the 9 pixels it had.
		kb.show(web, new CBSecurityKeyboardListener() {
			public void onKeyboardPopup() {}
			public void onInput(char c) {}
			public void onDelete() {}
			public void onDone() {}
			public void onCancel() {}
		}, null);
		idle();
		Button key = ((View) ReflectionHelpers.getField(kb, "keyboardView")).findViewWithTag("a");
		// the keys' text size is given in pixels
		assertEquals(host.getResources().getDimension(R.dimen.cyberpay_fw_key_textSize), key.getTextSize(), 0);
		kb.hide();
		idle();
		assertFalse(kb.isShowing());
		assertEquals(9, web.getLayoutParams().height);

		// so are the number pad's digits and the keyboards' function keys
		pin.performClick();
		idle();
		View pad = ReflectionHelpers.getField(kb, "keyboardView");
		ArrayList<View> done = new ArrayList<View>();
		// The done key is found by its text, while the digit key is found by its tag.
		pad.findViewsWithText(done, "完成", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(key.getTextSize(), ((Button) pad.findViewWithTag("1")).getTextSize(), 0);
		assertEquals(key.getTextSize(), ((Button) done.get(0)).getTextSize(), 0);

		plain.performClick();
		idle();
		assertTrue(kb.isShowing());
		// the system takes the activity's views out of their window when it is destroyed
		host.getWindowManager().removeViewImmediate(host.getWindow().getDecorView());
		// hide must still complete and report the keyboard as hidden after the decor view has left
		// its window.
		kb.hide();
		idle();
		assertFalse(kb.isShowing());
	}
}
