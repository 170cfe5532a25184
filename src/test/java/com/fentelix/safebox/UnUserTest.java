package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deleting the account (J39): e-mail users with the mailed code, anonymous users with their serial. */
@RunWith(RobolectricTestRunner.class)
public class UnUserTest {
    /**
     * Success text the deletion dialog must contain; shown() matches it as a substring of the
     * latest dialog's texts.
     */
    private static final String DONE = "您已成功注销账号";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void emailUserDeletesTheAccountWithTheMailedCode() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, "secret1");
        UnUserActivity un = toCodePage(email, "secret1");
        assertTrue(((TextView) un.findViewById(R.id.un_tv_tips2)).getText().toString().contains(email));

        submit(un, mailedCode(email));
        TestSupport.waitFor("the deletion reply", () -> shown(DONE));
        // After the deletion the app clears the stored e-mail.
        assertEquals("", Util.getUserEmail(app));
        // A server login with the old credentials now fails with the wrong e-mail or password
        // message, which proves the server removed the account.
        assertEquals("邮箱（序列号）或密码错误", login(email, "secret1").msg);
    }

    @Test
    public void wrongOrMissingCodeIsRefused() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, "secret1");
        UnUserActivity un = toCodePage(email, "secret1");
        EditText code = un.findViewById(R.id.un_et_code);

        // An empty code is checked on the screen itself and shown as the field's error, before any
        // server call.
        submit(un, "");
        assertEquals("请填写收到的验证码", code.getError().toString());

        String real = mailedCode(email);
        // Keeps the first five digits and changes the sixth, so the code has the right length but
        // is surely wrong: 123450 becomes 123451, and 123457 becomes 123450.
        submit(un, real.substring(0, 5) + (real.charAt(5) == '0' ? '1' : '0'));
        TestSupport.waitFor("the refusal", () -> shown("验证码错误或已过期"));
        // A refused code leaves both the stored e-mail and the server account in place; login code
        // 1 means success.
        assertEquals(email, Util.getUserEmail(app));
        assertEquals(1, login(email, "secret1").code);
    }

    @Test
    public void anonymousUserDeletesTheAccountWithTheSerial() throws Exception {
        // Asks the server for a fresh serial, then creates the anonymous account under it.
        String serial = new ResultData(Util.http_post(Util.URL_USER, form("mode", "getAnonNo"))).getData("no");
        ResultData made = new ResultData(Util.http_post(Util.URL_USER,
                form("mode", "addAnonUser", "no", serial, "password", "secret1")));
        Util.setKeys(app, made.getData("keys"));               // stored as AnonLoginActivity does
        Util.setUserEmail(app, serial);
        Util.setLocalPassword(app, made.getData("password"));
        Util.setUserLoginMode(app, 2);

        UnUserActivity un = Robolectric.buildActivity(UnUserActivity.class).setup().get();
        un.findViewById(R.id.unuser_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "确定"
        ShadowLooper.idleMainLooper();
        EditText field = un.findViewById(R.id.un_et_code);
        // For an anonymous account the code field holds the serial and cannot be edited, so the
        // next tap deletes without a mailed code.
        assertEquals(serial, field.getText().toString());
        assertFalse(field.isEnabled());

        un.findViewById(R.id.unuser_btn).performClick();
        TestSupport.waitFor("the deletion reply", () -> shown(DONE));
        assertEquals("", Util.getUserEmail(app));
        // Logging in with the serial afterwards gets the message that the serial does not exist.
        assertEquals("序列号不存在", new ResultData(Util.http_post(Util.URL_USER,
                form("mode", "anonUserLogin", "no", serial, "password", "secret1"))).msg);
    }

    /** Next → the password check screen (as the app starts it) → its result back → mail code requested. */
    private UnUserActivity toCodePage(String email, String password) throws Exception {
        UnUserActivity un = Robolectric.buildActivity(UnUserActivity.class).setup().get();
        un.findViewById(R.id.unuser_btn).performClick();
        // Robolectric only records the started activity. The test builds UserLoginActivity itself
        // from that intent and returns its result by hand.
        ShadowActivity.IntentForResult check = shadowOf(un).getNextStartedActivityForResult();
        assertTrue(check.intent.getBooleanExtra("checkMode", false));

        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, check.intent).setup().get();
        // In check mode the login screen fills in the stored e-mail, so only the password is
        // typed.
        assertEquals(email, ((EditText) login.findViewById(R.id.login_et_email)).getText().toString());
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText(password);
        login.findViewById(R.id.login_btn_ok).performClick();
        // The password check runs on a worker thread; the screen finishes only after the server
        // replies.
        TestSupport.waitFor("the password check", login::isFinishing);
        ShadowActivity sl = shadowOf(login);
        assertEquals(Activity.RESULT_OK, sl.getResultCode());
        shadowOf(un).receiveResult(check.intent, sl.getResultCode(), sl.getResultIntent());

        // The code page shows only once UnUserActivity has handled the OK result.
        TestSupport.waitFor("the code page", () -> un.findViewById(R.id.un_layout2).getVisibility() == View.VISIBLE);
        return un;
    }

    private static void submit(UnUserActivity un, String code) {
        ((EditText) un.findViewById(R.id.un_et_code)).setText(code);
        un.findViewById(R.id.unuser_btn).performClick();
    }

    /** The last code the server "mailed" for deleting this account. */
    private static String mailedCode(String email) throws Exception {
        String mail = new String(Files.readAllBytes(new File(TestServer.DATA, "mail/" + email + ".txt").toPath()),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("注销账号验证码: (\\d{6})").matcher(mail);
        String code = null;
        while (m.find()) code = m.group(1);
        if (code == null) throw new AssertionError("no code mailed: " + mail);
        return code;
    }

    private static boolean shown(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TestSupport.dialogTexts().contains(text);
    }

    /**
     * Logs in directly with the server's "get" mode and returns the parsed reply so tests can read
     * its code and msg.
     */
    private ResultData login(String email, String password) {
        return new ResultData(Util.http_post(Util.URL_USER, form("mode", "get", "email", email, "password", password,
                "device", Util.getDeviceId(app), "ver", "" + Util.getVersionCode(app))));
    }

    private static List<NameValuePair> form(String... kv) {
        List<NameValuePair> params = new ArrayList<>();
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException at
        // kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) params.add(new NameValuePair(kv[i], kv[i + 1]));
        return params;
    }
}
