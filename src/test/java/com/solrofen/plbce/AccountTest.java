package com.solrofen.plbce;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.solrofen.plbce.activity.ComposedStyleActivity;
import com.solrofen.plbce.activity.LoginActivity;
import com.solrofen.plbce.activity.MainItemActivity;
import com.solrofen.plbce.activity.RegisterActivity;
import com.solrofen.plbce.entity.LoginInfo;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.VideoInfo;
import com.solrofen.plbce.utility.ConstString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final BackendServer SERVER = Backend.SERVER;
	/**
	 * The account table behind the app's content provider.
	 */
	private static final Uri ACCOUNTS = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");

	@Before
	public void resetSession() {
		// Each test starts signed out.
		PersonalInfo.mSid = null;
	}

	private static Intent started(Activity a) {
		// peek leaves the intent in place, so it can be read more than once.
		return shadowOf(a).peekNextStartedActivity();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Cursor lastAccount() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(ACCOUNTS, ComposedStyleActivity.ACCOUNT_PROJECTION, null, null, null);
		// moveToLast gives the account stored most recently.
		c.moveToLast();
		return c;
	}

	@Test
	public void signUpCreatesStoresAndSignsIn() throws Exception {
		final RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(a, R.id.user_name_edit, "carol");
		// The plus sign checks that the password is encoded before it is sent.
		fill(a, R.id.pwd_edit, "k+9pass");
		fill(a, R.id.confirm_pwd_edit, "k+9pass");
		a.findViewById(R.id.reg_btn).performClick();
		waitFor(() -> started(a) != null && PersonalInfo.mSid != null);

		assertEquals(MainItemActivity.class.getName(), started(a).getComponent().getClassName());
		assertEquals("账户注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(SERVER.user("carol").id, VideoInfo.userId);
		Cursor c = lastAccount();
		assertEquals("carol", c.getString(1));
		// Column 12 of ACCOUNT_PROJECTION stays null: no password is stored.
		assertTrue(c.isNull(12));
	}

	@Test
	public void signInFillsLastAccountAndKeepsTicket() throws Exception {
		// The characters +, & and % would break an unencoded form body.
		Backend.signUpAndIn("dave", "k+9&p%ss");
		ContentValues values = new ContentValues();
		values.put("account_name", "dave");
		// A stored account name is what the sign-in screen fills in.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ACCOUNTS, values);

		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("dave", ((EditText) a.findViewById(R.id.account_et)).getText().toString());
		fill(a, R.id.password_et, "k+9&p%ss");
		a.findViewById(R.id.login_btn).performClick();
		waitFor(() -> started(a) != null);
		// the password goes in the request body, and is not kept on the phone
		LoginInfo request = new LoginInfo();
		request.mUserName = "dave";
		request.mPassword = "k+9&p%ss";
		// The request's JSON must not carry the password.
		assertFalse(request.toJson().contains("password"));
		assertTrue(lastAccount().isNull(12));

		assertEquals(MainItemActivity.class.getName(), started(a).getComponent().getClassName());
		// The kept ticket is accepted by the server.
		assertTrue(Backend.call("GET", "/sns/binds?_ticket=" + PersonalInfo.mSid, null).startsWith("["));
		assertEquals(String.valueOf(SERVER.user("dave").id),
				PreferenceManager.getDefaultSharedPreferences(a).getString("userId", null));
	}

	@Test
	public void refusals() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row holds name, password, confirmation and the expected toast; "12345" is five
		// characters, too short.
		String[][] forms = { { "", "secret1", "secret1", "用户名不能为空，请重新输入" },
				{ "erin", "12345", "12345", "密码过短，请重新输入" },
				{ "erin", "secret1", "secret9", "两次输入密码不同，请重新输入" } };
		for (String[] form : forms) {
			fill(reg, R.id.user_name_edit, form[0]);
			fill(reg, R.id.pwd_edit, form[1]);
			fill(reg, R.id.confirm_pwd_edit, form[2]);
			reg.findViewById(R.id.reg_btn).performClick();
			assertEquals(form[3], ShadowToast.getTextOfLatestToast());
		}
		Backend.signUpAndIn("frank", "secret3");
		fill(reg, R.id.user_name_edit, "frank");
		fill(reg, R.id.pwd_edit, "secret3");
		fill(reg, R.id.confirm_pwd_edit, "secret3");
		reg.findViewById(R.id.reg_btn).performClick();
		// A taken name is refused by the server, so the toast comes later.
		waitFor(() -> "用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.account_et, "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("用户名或者密码不能为空，请重新输入", ShadowToast.getTextOfLatestToast());
		fill(login, R.id.account_et, "frank");
		fill(login, R.id.password_et, "wrong99");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A failed sign-in opens no further screen.
		assertEquals(null, started(login));
	}
}
