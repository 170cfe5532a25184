/*
 * Robolectric tests that drive the real account screens end to end and check what they leave in
 * Util's stored settings and on the server. Each test starts from TestSupport.setUp with
 * app_dialog_agree set to 1. It then clicks through MainActivity and the login, serial, recovery
 * and password screens, waiting on background replies with TestSupport.waitFor. It asserts on the
 * dialogs shown, on result codes, and on the stored e-mail, password, keys and login mode. The
 * helpers at the end call the server directly through Util.http_post to prepare accounts, read
 * mailed codes from TestServer.DATA, and make the phone look new.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.fentelix.safebox.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accounts: register (J2), log in with albums restored (J3), serial (J4), WeChat (J5), recovery (J11), PwdSetActivity (J12) and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PASSWORD = "pass12345";
    private static final String NEW_PASSWORD = "newpass77";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // Set for every test. wipeDevice sets it again after it deletes the database.
        Util.setConfig(app, "app_dialog_agree", "1");
    }

    @Test
    public void registerByEmailStartsAlbums() throws Exception {
        // setup() runs create, start and resume, so the start buttons can be clicked at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_start).performClick();
        // Checks that the login screen was started for a result. The returned request's intent is
        // then used to build that screen.
        IntentForResult started = TestSupport.startedForResult(main, UserLoginActivity.class);
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, started.intent).setup().get();
        TestSupport.clickText(login, "还没有账号？注册新账号");
        String email = TestSupport.newEmail();
        type(login, R.id.login_et_email, email);
        type(login, R.id.login_et_pwd, PASSWORD);
        TestSupport.clickText(login, "注册");
        TestSupport.waitFor("the registration reply", () -> TestSupport.dialogShows("恭喜您注册成功"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);   // 是: back up automatically

        // Choosing yes on the success dialog finishes the login screen and turns automatic backup
        // on. The stored password is the encoded form from Util.encodePassword, not the typed
        // text.
        assertTrue(login.isFinishing());
        assertTrue(Util.isAutoBackup(app));
        assertEquals(email, Util.getUserEmail(app));
        assertEquals(Util.encodePassword(app, PASSWORD), Util.getLocalPassword(app));
        assertFalse(Util.getDbKeys(app).isEmpty());
        // Hands the login screen's result back to MainActivity. Only after that does it record
        // login mode 0 for an e-mail account and open the albums.
        TestSupport.returnResult(main, started, login);
        assertEquals(0, Util.getUserLoginMode(app));
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
    }

    @Test
    public void loginRestoresSyncedAlbums() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, PASSWORD);
        String name = "旅行" + System.nanoTime();
        String aid = Util.addAlbum(app, name, 0, 0);   // also sends the album list to the server
        // The album list upload runs in the background, so this polls the server's login reply
        // until it contains the new album id.
        TestSupport.waitFor("the album list on the server", () -> serverLogin(email, PASSWORD).contains(aid));
        // After the wipe, only the server can supply the album, which is what the login below must
        // restore.
        wipeDevice();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_start).performClick();
        IntentForResult started = TestSupport.startedForResult(main, UserLoginActivity.class);
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, started.intent).setup().get();
        type(login, R.id.login_et_email, email);
        type(login, R.id.login_et_pwd, PASSWORD);
        TestSupport.clickText(login, "登录");
        TestSupport.waitFor("the login reply", () -> TestSupport.dialogShows("欢迎回来，已为您恢复相册配置."));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.returnResult(main, started, login);

        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
        // Reads album.adb with Util.readFileInfo, the reader for the format that
        // MyFileInfo.writeFile writes.
        MyFileInfo album = Util.readFileInfo(Util.getAbsoluteBaseDir(app) + aid + "/album.adb");
        assertNotNull("album.adb restored", album);
        assertEquals(name, album.getAlbum());
        // Mode 0 is the image-album value in MyFileInfo.
        assertEquals(0, album.getMode());
    }

    @Test
    public void newSerialIsIssuedAndStartsAlbums() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_anon).performClick();
        IntentForResult started = TestSupport.startedForResult(main, AnonLoginActivity.class);
        // The controller is kept so that the activity can be taken through pause, stop and destroy
        // once the flow is done.
        ActivityController<AnonLoginActivity> c = Robolectric.buildActivity(AnonLoginActivity.class, started.intent).setup();
        AnonLoginActivity anon = c.get();
        TestSupport.clickText(anon, "获取新的序列号");
        TextView no = anon.findViewById(R.id.anon_tv_no);
        // The serial comes from the server in the background, so this waits until the field is
        // both shown and filled.
        TestSupport.waitFor("a serial", () -> no.isShown() && no.getText().length() > 0);
        String serial = no.getText().toString();
        TestSupport.clickText(anon, "复制");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
        // Copy puts exactly the shown serial on the clipboard.
        assertEquals(serial, cm.getText().toString());

        TestSupport.clickText(anon, "下一步");
        type(anon, R.id.anon_et_pwd, PASSWORD);
        TestSupport.clickText(anon, "开始使用");
        TestSupport.waitFor("the new account", () -> TestSupport.dialogShows("秘钥已成功生成"));
        TestSupport.clickDialog(DialogInterface.BUTTON_NEGATIVE);   // 否: no automatic backup
        c.pause().stop().destroy();

        // The account is checked after the screen is destroyed, so these values come from storage
        // rather than from the live activity.
        assertStoredSerialAccount(serial, PASSWORD);
        TestSupport.returnResult(main, started, anon);
        // Mode 2 marks a serial account, the same value storeSerialAccount writes.
        assertEquals(2, Util.getUserLoginMode(app));
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
    }

    @Test
    public void existingSerialLogsIn() throws Exception {
        // The account is made with PASSWORD directly on the server, so this phone starts with no
        // stored account.
        String serial = serialOnServer(PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_anon).performClick();
        IntentForResult started = TestSupport.startedForResult(main, AnonLoginActivity.class);
        ActivityController<AnonLoginActivity> c = Robolectric.buildActivity(AnonLoginActivity.class, started.intent).setup();
        AnonLoginActivity anon = c.get();
        TestSupport.clickText(anon, "我已有序列号");
        type(anon, R.id.anon_et_no, serial);
        TestSupport.clickText(anon, "下一步");
        type(anon, R.id.anon_et_pwd, NEW_PASSWORD);   // the serial is the credential; this sets the password
        TestSupport.clickText(anon, "开始使用");
        TestSupport.waitFor("the login reply", () -> TestSupport.dialogShows("欢迎回来"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        c.pause().stop().destroy();

        // After logging in with the serial, the stored password is the encoded NEW_PASSWORD, not
        // the PASSWORD the account was created with.
        assertStoredSerialAccount(serial, NEW_PASSWORD);
        TestSupport.returnResult(main, started, anon);
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
    }

    /** Back while the login request runs: the answer that comes after stores and shows nothing. */
    @Test
    public void serialLoginAnsweredAfterLeavingStoresNothing() throws Exception {
        String serial = serialOnServer(PASSWORD);
        ActivityController<AnonLoginActivity> c = Robolectric.buildActivity(AnonLoginActivity.class).setup();
        AnonLoginActivity anon = c.get();
        TestSupport.clickText(anon, "我已有序列号");
        type(anon, R.id.anon_et_no, serial);
        TestSupport.clickText(anon, "下一步");
        type(anon, R.id.anon_et_pwd, PASSWORD);
        // The screen is finished and destroyed first. onSave is then called on it directly, so its
        // request starts only after the screen is gone.
        anon.finish();
        c.pause().stop().destroy();
        anon.onSave(anon.findViewById(R.id.anon_btn_save));   // its request, answered only now
        // A fixed wait for the background reply. The main looper is then drained so any posted UI
        // work runs before the asserts.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();

        // Nothing was stored: e-mail and keys stay empty and no welcome dialog appeared.
        assertEquals("", Util.getUserEmail(app));
        assertEquals("", Util.getDbKeys(app));
        assertFalse(TestSupport.dialogShows("欢迎回来"));
    }

    /**
     * The serial is stored in the e-mail slot, the password is kept only in encoded form, the mode
     * is 2, and keys are present.
     */
    private void assertStoredSerialAccount(String serial, String password) {
        assertEquals(serial, Util.getUserEmail(app));
        assertEquals(Util.encodePassword(app, password), Util.getLocalPassword(app));
        assertEquals(2, Util.getUserLoginMode(app));
        assertFalse(Util.getDbKeys(app).isEmpty());
    }

    @Test
    public void firstWeChatSignInAsksForEmailAndCompletes() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = weChatSignIn(c);
        // After the WeChat reply, MainActivity shows its e-mail form with the start button
        // renamed. The account is already in mode 1 with a union id.
        assertTrue(main.findViewById(R.id.main_layout2).isShown());
        assertEquals("保存设置", ((TextView) main.findViewById(R.id.main_btn_start_title)).getText().toString());
        assertEquals(1, Util.getUserLoginMode(app));
        assertFalse(Util.getUserUnionId(app).isEmpty());

        String email = TestSupport.newEmail();
        type(main, R.id.main_et_email, email);
        type(main, R.id.main_et_pwd, PASSWORD);
        // Saving sends e-mail and password to the server. Choosing no on the success dialog still
        // opens the albums and finishes the start screen.
        main.findViewById(R.id.main_btn_start).performClick();
        TestSupport.waitFor("the e-mail setting reply", () -> TestSupport.dialogShows("恭喜您注册成功"));
        TestSupport.clickDialog(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(email, Util.getUserEmail(app));
        assertEquals(Util.encodePassword(app, PASSWORD), Util.getLocalPassword(app));
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
        assertTrue(main.isFinishing());
    }

    /** "取消" on the e-mail form drops the unfinished WeChat account and shows the login choices. */
    @Test
    public void weChatSignInWithoutEmailCanBeUndone() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = weChatSignIn(c);
        main.findViewById(R.id.main_btn_anon).performClick();   // 取消
        TestSupport.waitFor("the login choices", () -> main.findViewById(R.id.main_layout1).isShown());

        // Undoing clears keys and union id and returns to mode 0, without starting any other
        // screen.
        assertEquals("", Util.getDbKeys(app));
        assertEquals("", Util.getUserUnionId(app));
        assertEquals(0, Util.getUserLoginMode(app));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** WeChat answers WXEntryActivity while the start screen waits behind it. */
    private static MainActivity weChatSignIn(ActivityController<MainActivity> c) throws Exception {
        // The start screen is paused and stopped while WXEntryActivity is in front. It is then
        // restarted and resumed so that its onResume reads Util.wxLoginResult.
        c.pause().stop();
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // System.nanoTime makes the code different on every run.
        resp.code = "wxcode" + System.nanoTime();
        // The login state, so WXEntryActivity adds no e-mail or password to its request.
        resp.state = "fentelix_wx_login";
        wx.onResp(resp);
        // Both conditions are set from the background thread that onResp starts, so they are
        // polled rather than checked once.
        TestSupport.waitFor("the WeChat sign-in reply", () -> !Util.wxLoginResult.isEmpty() && wx.isFinishing());
        return c.restart().resume().get();
    }

    @Test
    public void mailCodeResetsPassword() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, PASSWORD);
        // Needs the stored account from register, so that MainActivity opens the password check.
        CheckDefaultActivity cd = passwordScreen();
        TestSupport.clickText(cd, "忘记密码？");
        IntentForResult started = TestSupport.startedForResult(cd, GetPasswordActivity.class);
        GetPasswordActivity gp = Robolectric.buildActivity(GetPasswordActivity.class, started.intent).setup().get();
        type(gp, R.id.get_et_email, email);
        TestSupport.clickText(gp, "下一步");
        TestSupport.waitFor("the code page", () -> gp.findViewById(R.id.get_layout2).isShown());
        // The six-digit code is read from the server's mail log, see mailedCode.
        type(gp, R.id.get_et_code, mailedCode(email));
        type(gp, R.id.get_et_password, NEW_PASSWORD);
        TestSupport.clickText(gp, "下一步");
        TestSupport.waitFor("the reset reply", () -> TestSupport.dialogShows("您已重置密码，请使用新密码重新登录"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(gp.isFinishing());
        TestSupport.returnResult(cd, started, gp);

        // The old password no longer unlocks locally and the new one does; the server also accepts
        // the new one.
        assertFalse(unlocks(cd, PASSWORD));
        assertTrue(unlocks(cd, NEW_PASSWORD));
        assertTrue(serverLogin(email, NEW_PASSWORD).contains("\"code\":1"));
    }

    @Test
    public void serialResetsPasswordAndLeadsToPasswordSetting() throws Exception {
        // The serial account is stored the way AnonLoginActivity would store it, without going
        // through its screens.
        String serial = storeSerialAccount(PASSWORD);
        CheckDefaultActivity cd = passwordScreen();
        TestSupport.clickText(cd, "忘记密码？");
        IntentForResult started = TestSupport.startedForResult(cd, AnonGetPassActivity.class);
        AnonGetPassActivity ag = Robolectric.buildActivity(AnonGetPassActivity.class, started.intent).setup().get();
        type(ag, R.id.anon_get_et_no, serial);
        type(ag, R.id.anon_get_et_pwd, NEW_PASSWORD);
        TestSupport.clickText(ag, "保存");
        TestSupport.waitFor("the reset reply", () -> TestSupport.dialogShows("设置成功，您可以使用新密码登录了。"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ag.isFinishing());
        TestSupport.returnResult(cd, started, ag);

        // A successful serial reset leads on to PwdSetActivity once its result reaches the check
        // screen.
        assertEquals(PwdSetActivity.class.getName(), TestSupport.nextStarted(cd));
        assertFalse(unlocks(cd, PASSWORD));
        assertTrue(unlocks(cd, NEW_PASSWORD));
    }

    @Test
    public void passwordSetAfterRecoveryUnlocks() throws Exception {
        storeSerialAccount(PASSWORD);
        CheckDefaultActivity cd = passwordScreen();
        TestSupport.clickText(cd, "忘记密码？");
        IntentForResult started = TestSupport.startedForResult(cd, AnonGetPassActivity.class);
        // The recovery screen itself is skipped: RESULT_OK is fed straight to the check screen,
        // which must then start PwdSetActivity.
        shadowOf(cd).receiveResult(started.intent, Activity.RESULT_OK, new Intent());   // the recovery succeeded
        Intent set = shadowOf(cd).getNextStartedActivity();
        assertEquals(PwdSetActivity.class.getName(), set.getComponent().getClassName());

        PwdSetActivity ps = Robolectric.buildActivity(PwdSetActivity.class, set).setup().get();
        type(ps, R.id.et_pwd, "local777");
        TestSupport.clickText(ps, "保存");
        // Checked without waitFor, so this dialog must already be showing right after the click.
        assertTrue(TestSupport.dialogShows("您已成功设置了启动密码"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ps).getResultCode());

        // The password chosen on PwdSetActivity unlocks the same check screen.
        assertTrue(unlocks(cd, "local777"));
    }

    /** Empty or malformed e-mail and short passwords are refused on the form, before any request. */
    @Test
    public void formsRefuseEmptyOrInvalidInput() {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        TestSupport.clickText(login, "还没有账号？注册新账号");
        EditText email = login.findViewById(R.id.login_et_email);
        EditText pwd = login.findViewById(R.id.login_et_pwd);
        // Each click sets one field error, in this order: empty e-mail, e-mail format, password
        // length.
        TestSupport.clickText(login, "注册");
        assertEquals("请填写您的电子邮箱", String.valueOf(email.getError()));
        email.setText("not-an-email");
        TestSupport.clickText(login, "注册");
        assertEquals("电子邮箱格式不正确", String.valueOf(email.getError()));
        email.setText(TestSupport.newEmail());
        pwd.setText("abcd");
        TestSupport.clickText(login, "注册");
        // "abcd" has 4 characters, one short of the 5 the form requires.
        assertEquals("密码长度不能小于5个字符", String.valueOf(pwd.getError()));
        assertNull(ShadowDialog.getLatestDialog());   // no request was started

        GetPasswordActivity gp = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
        type(gp, R.id.get_et_email, "user@");
        TestSupport.clickText(gp, "下一步");
        assertEquals("电子邮箱格式不正确", String.valueOf(((EditText) gp.findViewById(R.id.get_et_email)).getError()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordOnLoginIsRefusedByServer() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, PASSWORD);
        String keys = Util.getDbKeys(app);
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // After registration, the login form comes prefilled with the stored e-mail.
        assertEquals(email, ((EditText) login.findViewById(R.id.login_et_email)).getText().toString());
        type(login, R.id.login_et_pwd, "wrong-password");
        TestSupport.clickText(login, "登录");
        TestSupport.waitFor("the refusal", () -> TestSupport.dialogShows("邮箱（序列号）或密码错误"));

        assertTrue(TestSupport.dialogTexts().contains("错误"));
        assertFalse(login.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A refusal leaves the stored keys and the local password as they were.
        assertEquals(keys, Util.getDbKeys(app));
        assertEquals(Util.encodePassword(app, PASSWORD), Util.getLocalPassword(app));
    }

    @Test
    public void unknownSerialIsRefused() throws Exception {
        AnonLoginActivity anon = Robolectric.buildActivity(AnonLoginActivity.class).setup().get();
        TestSupport.clickText(anon, "我已有序列号");
        // A serial that is expected to be unknown. Both the login screen and the reset screen must
        // refuse it and stay open.
        type(anon, R.id.anon_et_no, "000000000000");
        TestSupport.clickText(anon, "下一步");
        type(anon, R.id.anon_et_pwd, PASSWORD);
        TestSupport.clickText(anon, "开始使用");
        TestSupport.waitFor("the refusal", () -> TestSupport.dialogShows("序列号不存在"));
        assertNotEquals(Activity.RESULT_OK, shadowOf(anon).getResultCode());
        assertFalse(anon.isFinishing());
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);

        AnonGetPassActivity ag = Robolectric.buildActivity(AnonGetPassActivity.class).setup().get();
        type(ag, R.id.anon_get_et_no, "000000000000");
        type(ag, R.id.anon_get_et_pwd, NEW_PASSWORD);
        TestSupport.clickText(ag, "保存");
        TestSupport.waitFor("the refusal", () -> TestSupport.dialogShows("序列号不存在"));
        assertFalse(ag.isFinishing());
    }

    @Test
    public void wrongMailCodeKeepsPassword() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, PASSWORD);
        GetPasswordActivity gp = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
        type(gp, R.id.get_et_email, email);
        TestSupport.clickText(gp, "下一步");
        TestSupport.waitFor("the code page", () -> gp.findViewById(R.id.get_layout2).isShown());
        // Adds one to the mailed code modulo a million and pads to six digits, so it always
        // differs: 999999 becomes 000000, and 012345 becomes 012346.
        String wrong = String.format("%06d", (Integer.parseInt(mailedCode(email)) + 1) % 1000000);
        type(gp, R.id.get_et_code, wrong);
        type(gp, R.id.get_et_password, NEW_PASSWORD);
        TestSupport.clickText(gp, "下一步");
        TestSupport.waitFor("the refusal", () -> TestSupport.dialogShows("验证码错误或已过期"));

        assertFalse(gp.isFinishing());
        assertEquals(Util.encodePassword(app, PASSWORD), Util.getLocalPassword(app));
        // The server still accepts the old password.
        assertTrue(serverLogin(email, PASSWORD).contains("\"code\":1"));
    }

    // ---------------------------------------------------------------- helpers

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The start screen's password check, for a stored account. */
    private static CheckDefaultActivity passwordScreen() {
        // With a stored account, MainActivity starts CheckDefaultActivity for a result, and that
        // request's intent builds the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult check = TestSupport.startedForResult(main, CheckDefaultActivity.class);
        return Robolectric.buildActivity(CheckDefaultActivity.class, check.intent).setup().get();
    }

    /** Types password on the check screen; true if it was accepted (RESULT_OK and finishing). */
    private static boolean unlocks(CheckDefaultActivity cd, String password) {
        type(cd, R.id.check_et_pwd, password);
        TestSupport.clickText(cd, "确定");
        // Both finishing and RESULT_OK are required, so a screen that finished with any other
        // result does not count as unlocked.
        return cd.isFinishing() && shadowOf(cd).getResultCode() == Activity.RESULT_OK;
    }

    private static String post(String... kv) {
        List<NameValuePair> params = new ArrayList<>();
        // Arguments are read as key, value pairs; an odd count would throw on the last key.
        for (int i = 0; i < kv.length; i += 2) params.add(new NameValuePair(kv[i], kv[i + 1]));
        return Util.http_post(Util.URL_USER, params);
    }

    /** The server's login reply (with its album list) for an e-mail account. */
    private static String serverLogin(String email, String password) {
        String r = post("mode", "get", "email", email, "password", password, "device", "test", "ver", "1");
        // A null reply becomes an empty string so that callers can call contains on it.
        return r == null ? "" : r;
    }

    /** A serial account made on the server, as another phone would have made it. */
    private static String serialOnServer(String password) {
        // Two calls: the server hands out a new serial, then an account with that serial and
        // password is created. Any code other than 1 fails the test.
        String serial = new ResultData(post("mode", "getAnonNo", "ver", "1")).getData("no");
        ResultData rd = new ResultData(post("mode", "addAnonUser", "no", serial, "password", password,
                "device", "test", "ver", "1"));
        assertEquals(1, rd.code);
        return serial;
    }

    /** A serial account on the server, stored on this phone as AnonLoginActivity stores it. */
    private String storeSerialAccount(String password) {
        String serial = serialOnServer(password);
        ResultData rd = new ResultData(post("mode", "anonUserLogin", "no", serial, "password", password,
                "device", "test", "ver", "1"));
        // Keys, the serial as e-mail, the password the server returns, and mode 2: the values
        // assertStoredSerialAccount checks.
        Util.setKeys(app, rd.getData("keys"));
        Util.setUserEmail(app, serial);
        Util.setLocalPassword(app, rd.getData("password"));
        Util.setUserLoginMode(app, 2);
        return serial;
    }

    /** The last code the server mailed to email. */
    private static String mailedCode(String email) throws Exception {
        List<String> lines = Files.readAllLines(new File(TestServer.DATA, "mail/" + email + ".txt").toPath(),
                StandardCharsets.UTF_8);
        // The last line of the mail file holds the newest code: the six digits between ": " and a
        // following space.
        Matcher m = Pattern.compile(": (\\d{6}) ").matcher(lines.get(lines.size() - 1));
        assertTrue(m.find());
        return m.group(1);
    }

    /** A new phone: no database, no vault folder, no cached account in Util. */
    private void wipeDevice() throws Exception {
        app.deleteDatabase(Util.DB_NAME);
        TestServer.deleteTree(new File(Environment.getExternalStorageDirectory(), ".FenteLix_bsb"));
        // Resets Util's cached static fields by reflection: dirStr back to null, and email and
        // keyStr to empty strings, so no cached account outlives the wipe.
        for (String name : new String[]{"dirStr", "email", "keyStr"}) {
            Field f = Util.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("dirStr") ? null : "");
        }
        // Set again after the database is deleted, as setUp did.
        Util.setConfig(app, "app_dialog_agree", "1");
    }
}
