/*
 * Covers the account settings screen reached from the My tab: name, city, introduction, picture,
 * phone and email binding, third-party login binding, the QR card, password change, the agreement,
 * sign-out and the cover's spring-back. Each case changes a value through the screens and then
 * checks the server's copy of the user, found by MainActivity.userId. Many cases also check the
 * shared MyApplication.mUserInfo map through waitForInfo, or reopen the settings to see the value
 * shown again. Results that depend on the server are awaited with waitFor on a toast, a finishing
 * screen or a view's text rather than asserted at once.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.BindPoneNumActivity;
import com.zensavia.readingclub.activity.LoginActivity;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.ListWidgetsTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static com.zensavia.readingclub.Steps.openFromMyTab;
import static com.zensavia.readingclub.Steps.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSettingsTest extends AppTestBase {

	@Test
	public void aNewNameIsSavedAndShownAgainAfterReopening() throws Exception {
		Activity settings = settings("改名前");
		settings.findViewById(R.id.vName).performClick();
		EditText etName = settings.findViewById(R.id.etEdit);
		etName.setText("");
		save(settings);
		// An empty name is refused with a toast, which is checked at once without waiting.
		assertEquals("请输入用户名", toast());

		// Another user takes the name first, so saving it draws the server's refusal.
		WebServer.state().addUser("别人的名字");
		etName.setText("别人的名字");
		save(settings);
		waitFor(() -> "这个用户名别人已经使用，请换一个".equals(toast()));

		etName.setText("改名后");
		save(settings);
		// The new name reaches the shared user info, the server and the reopened screen.
		waitForInfo("userName", "改名后");
		assertEquals("改名后", user().name);
		assertEquals("改名后", text(reopen(settings), R.id.tvName));
	}

	@Test
	public void aCityIsChosenThenChangedAndShownAgainAfterReopening() throws Exception {
		Activity settings = settings("搬家的人");
		// The info key city holds the province and city joined by a space, for example 广东 广州,
		// while the server keeps only the city, 广州.
		chooseCity(settings, "广东", "广州");
		assertEquals("广州", user().city);
		chooseCity(settings, "浙江", "杭州");
		assertEquals("浙江 杭州", text(reopen(settings), R.id.tvAddress));
	}

	@Test
	public void anIntroductionIsSavedAndShownAgainAfterReopening() throws Exception {
		Activity settings = settings("爱介绍的人");
		settings.findViewById(R.id.vIntroduce).performClick();
		Activity intro = next(settings);
		EditText etIntro = intro.findViewById(R.id.etIntro);
		// Fifty-one characters is one over the limit of 50 that the toast states.
		etIntro.setText("一".repeat(51));
		intro.findViewById(R.id.title_right_tv).performClick();
		assertEquals("自我介绍不超过50字", toast());

		etIntro.setText("喜欢和孩子一起读绘本");
		intro.findViewById(R.id.title_right_tv).performClick();
		waitFor(intro::isFinishing);
		// Hands control back to the settings screen from the finished introduction screen.
		returnTo(settings, intro);
		waitForInfo("selfIntroduction", "喜欢和孩子一起读绘本");
		assertEquals("喜欢和孩子一起读绘本", user().selfIntroduction);
		assertEquals("喜欢和孩子一起读绘本", text(reopen(settings), R.id.tvIntroduce));
	}

	@Test
	public void aPictureFromTheGalleryBecomesTheUsersPicture() throws Exception {
		Activity settings = settings("换头像的人");
		settings.findViewById(R.id.vHead).performClick();
		// The album entry of the popup starts the gallery pick.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tvAlbum).performClick();
		File picture = new File(settings.getCacheDir(), "gallery.png");
		writePicture(picture);
		answer(settings, new Intent().setData(Uri.fromFile(picture)));
		IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
		// The crop's output extra names the file the app reads back, so a picture is written there
		// before success is reported.
		writePicture(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitFor(() -> "已更改！".equals(toast()));
		// The user's picture value is a key of a file the server stored.
		assertTrue(WebServer.state().files.containsKey(user().picture));
		waitForInfo("userPicture", user().picture);
	}

	@Test
	public void aPhoneNumberIsBoundWithTheCodeTextedToIt() throws Exception {
		Activity settings = settings("绑手机的人");
		settings.findViewById(R.id.vPhoneNum).performClick();
		Activity bind = next(settings);
		((EditText) bind.findViewById(R.id.etPhone)).setText("13800000001");
		bind.findViewById(R.id.tvGetCode).performClick();
		// Sending the code puts it in the server's verifyCodes under the number, where the second
		// try reads it.
		waitFor(() -> "验证码已发送".equals(toast()));
		((EditText) bind.findViewById(R.id.etCode)).setText("wrong");
		bind.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> "验证码不正确或手机号已被使用".equals(toast()));

		((EditText) bind.findViewById(R.id.etCode)).setText(WebServer.state().verifyCodes.get("13800000001"));
		bind.findViewById(R.id.title_right_tv).performClick();
		waitFor(bind::isFinishing);
		returnTo(settings, bind);
		assertEquals("13800000001", text(settings, R.id.tvPhoneNum));
	}

	@Test
	public void aQqAccountBindsAnEmailToSignInWith() throws Exception {
		Activity login = launchApp();
		login.findViewById(R.id.tvQQ).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		// The QQ sign-in has made a user, and a child with a birthday is added to it before the
		// app is launched again.
		WebServer.state().addChild(Integer.parseInt(MainActivity.userId), "QQ用户的孩子").birthday = "2016-01-01";
		Activity settings = openFromMyTab(launchApp(), R.id.vSettings);
		waitFor(() -> "QQ用户".equals(text(settings, R.id.tvName)));
		// With no email or password yet, the password row is hidden. Binding an email shows it.
		assertEquals(View.GONE, settings.findViewById(R.id.vPsd).getVisibility());

		settings.findViewById(R.id.vPhoneNum).performClick();
		BindPoneNumActivity bindPhone = next(settings);
		bindPhone.findViewById(R.id.tvBindEmail).performClick();
		Activity bindEmail = next(bindPhone);
		((EditText) bindEmail.findViewById(R.id.etEdit1)).setText("qq@example.com");
		((EditText) bindEmail.findViewById(R.id.etEdit2)).setText("secret2");
		((EditText) bindEmail.findViewById(R.id.etEdit3)).setText("secret2");
		bindEmail.findViewById(R.id.title_right_tv).performClick();
		waitFor(bindEmail::isFinishing);
		returnTo(bindPhone, bindEmail);
		returnTo(settings, bindPhone);
		assertEquals("qq@example.com", text(settings, R.id.tvEmail));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.vPsd).getVisibility());
		// The stored password is the string Const.getMD5Str makes from the new password.
		assertEquals(Const.getMD5Str("secret2"), user().password);
	}

	@Test
	public void aSinaLoginIsBoundThenUnbound() throws Exception {
		Activity settings = settings("绑微博的人");
		settings.findViewById(R.id.vThirdAccountBind).performClick();
		Activity third = next(settings);
		TextView tvSina = third.findViewById(R.id.tvSina);
		assertEquals("未绑定", tvSina.getText().toString());
		third.findViewById(R.id.vSina).performClick();
		waitFor(() -> "已绑定".equals(tvSina.getText().toString()));
		// Binding adds key 2 to the user's thirdLogins, and unbinding leaves the map empty.
		assertTrue(user().thirdLogins.containsKey(2));

		third.findViewById(R.id.vSina).performClick();
		waitFor(() -> "未绑定".equals(tvSina.getText().toString()));
		assertTrue(user().thirdLogins.isEmpty());
	}

	@Test
	public void theQrCardCarriesTheUsersCode() throws Exception {
		Activity settings = settings("有名片的人");
		settings.findViewById(R.id.vMyQrcode).performClick();
		Activity card = next(settings);
		assertTrue(texts(card).contains("有名片的人"));
		Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivQrcode)).getDrawable()).getBitmap();
		// The bitmap's pixels are read row by row into one array, width times height long, for the
		// QR reader.
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		// The code text is P followed by the user id plus 100000. For id 7 that is P100007.
		assertEquals("P" + (user().id + 100000), text);
	}

	@Test
	public void aWrongOldPasswordIsToldAndTheRightOneChangesIt() throws Exception {
		Activity settings = settings("改密码的人");
		settings.findViewById(R.id.vPsd).performClick();
		((EditText) settings.findViewById(R.id.etEdit1)).setText("wrong12");
		((EditText) settings.findViewById(R.id.etEdit2)).setText("secret9");
		((EditText) settings.findViewById(R.id.etEdit3)).setText("secret9");
		save(settings);
		// The old password is wrong12 here, which is refused, while the next try with secret1 is
		// accepted.
		waitFor(() -> "旧密码不正确".equals(toast()));

		((EditText) settings.findViewById(R.id.etEdit1)).setText("secret1");
		save(settings);
		waitFor(() -> "密码已更改！".equals(toast()));
		assertEquals(Const.getMD5Str("secret9"), user().password);
	}

	@Test
	public void theAgreementOpensAndSigningOutReturnsToTheLoginScreen() throws Exception {
		Activity settings = settings("要走的人");
		settings.findViewById(R.id.vAgreement).performClick();
		assertTrue(texts(next(settings)).contains("用户协议"));

		settings.findViewById(R.id.vLogout).performClick();
		assertTrue(next(settings) instanceof LoginActivity);
		// Launching the app again also opens the login screen, so the signed-in state does not
		// outlast sign-out.
		assertTrue(launchApp() instanceof LoginActivity);
	}

	@Test
	public void theCoverPulledAgainWhileSpringingBackSettlesAtItsHeight() throws Exception {
		Activity settings = settings("拉封面的人");
		View cover = settings.findViewById(R.id.ivfrond);
		ViewGroup.MarginLayoutParams picture = (ViewGroup.MarginLayoutParams) settings.findViewById(R.id.ivbg).getLayoutParams();
		// Waits until the picture has moved up to a negative top margin, then records the resting
		// height and margin.
		waitFor(() -> picture.topMargin < 0);
		int height = cover.getLayoutParams().height, top = picture.topMargin;
		View scroll = settings.findViewById(R.id.svAccount);
		// The first pull grows the cover. The second pull is made while it springs back, and after
		// a second of looper time the cover must be back at the recorded height and margin.
		ListWidgetsTest.pull(scroll, 200);
		assertTrue(cover.getLayoutParams().height > height);
		ListWidgetsTest.pull(scroll, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(height, cover.getLayoutParams().height);
		assertEquals(top, picture.topMargin);
	}

	/** Signs in as a new user of that name and opens the account settings from the My tab. */
	private static Activity settings(String name) throws Exception {
		Activity settings = openFromMyTab(signIn(name), R.id.vSettings);
		// Waits until the screen shows the user's name, so the user info has loaded.
		waitFor(() -> name.equals(text(settings, R.id.tvName)));
		return settings;
	}

	/** Closes the settings and opens them again from the My tab. */
	private static Activity reopen(Activity settings) throws Exception {
		// The settings are finished, and then the main screen's settings entry is tapped again.
		settings.finish();
		Activity main = MainActivity.mainActivity;
		main.findViewById(R.id.vSettings).performClick();
		return next(main);
	}

	/** The signed-in user in the server. */
	private static State.User user() {
		return WebServer.state().users.get(Integer.parseInt(MainActivity.userId));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void save(Activity settings) {
		settings.findViewById(R.id.title_right_tv).performClick();
	}

	/** Chooses the province and then the city in the city screen, which hands them back to the settings. */
	private static void chooseCity(Activity settings, String province, String city) throws Exception {
		settings.findViewById(R.id.vAddress).performClick();
		Activity choose = next(settings);
		ListView list = choose.findViewById(R.id.lv_listview);
		clickItem(list, province);
		// The city list loads after the province tap, so the test waits until the city appears.
		waitFor(() -> position(list, city) >= 0);
		clickItem(list, city);
		returnTo(settings, choose);
		waitForInfo("city", province + " " + city);
	}

	private static void clickItem(ListView list, String name) {
		int i = position(list, name);
		// Passes the row view with position and id both set to i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			// List items are maps whose name key holds the shown name. The result is -1 when no
			// item matches.
			if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) {
				return i;
			}
		}
		return -1;
	}

	/** Waits until the user info the screens share, fetched again after a change, has that value. */
	private static void waitForInfo(String key, String value) throws InterruptedException {
		// Polls the shared user info map until its value under that key equals the expected
		// string.
		waitFor(() -> value.equals(JsonUtil.getItemString(MyApplication.mUserInfo, key)));
	}

	/** The gallery hands back the picture. */
	private static void answer(Activity settings, Intent data) throws Exception {
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, data);
	}

	private static void writePicture(File file) throws Exception {
		// Creates the parent folder, as the crop output's folder may not exist yet.
		file.getParentFile().mkdirs();
		// A 40 by 30 solid blue PNG serves as the picture.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
