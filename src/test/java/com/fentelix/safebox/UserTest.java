package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Process;
import android.view.View;
import android.widget.Switch;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Account security (J38): fingerprint switch, WeChat bind and unbind, change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String email;
    private String keys;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        email = TestSupport.newEmail();
        keys = TestSupport.register(email, "secret1");
    }

    @Test
    public void fingerprintSwitchStoresTheChoice() {
        // A sensor, one enrolled fingerprint and a secure keyguard are all set, and with them the
        // switch is enabled.
        fingerprint().setIsHardwareDetected(true);
        fingerprint().setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        Switch sw = user.findViewById(R.id.keyset_switch);
        assertTrue(sw.isEnabled());
        assertFalse(sw.isChecked());

        // Each click flips the switch and at once writes user_config10: "1" when on, "0" when off.
        sw.performClick();
        assertEquals("1", Util.getConfig(app, "user_config10", ""));
        sw.performClick();
        assertEquals("0", Util.getConfig(app, "user_config10", ""));
    }

    @Test
    public void fingerprintSwitchIsGreyedAndForcedOffWithoutAUsableSensor() {
        // The stored choice is set to on, yet with no sensor the screen disables the switch,
        // unchecks it and writes "0" back.
        Util.setIsFingerprints(app, true);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        Switch sw = user.findViewById(R.id.keyset_switch);
        assertFalse(sw.isEnabled());
        assertFalse(sw.isChecked());
        assertEquals(user.getColor(R.color.colorEnable), sw.getCurrentTextColor());
        assertEquals("您的设备不支持指纹识别", ((TextView) user.findViewById(R.id.user_tv_err)).getText().toString());
        assertEquals("0", Util.getConfig(app, "user_config10", ""));

        // With a sensor but no enrolled fingerprint the switch stays disabled and a different
        // error text is shown.
        fingerprint().setIsHardwareDetected(true);   // none enrolled
        Util.setIsFingerprints(app, true);
        user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertFalse(((Switch) user.findViewById(R.id.keyset_switch)).isEnabled());
        assertEquals("请在系统设置添加指纹后再关联", ((TextView) user.findViewById(R.id.user_tv_err)).getText().toString());
        assertEquals("0", Util.getConfig(app, "user_config10", ""));
    }

    @Test
    public void weChatBindThenUnbind() throws Exception {
        ActivityController<UserActivity> ctl = Robolectric.buildActivity(UserActivity.class).setup();
        UserActivity user = ctl.get();
        // The bind is sent off to WeChat. Pausing the controller acts as leaving the app while
        // WeChat is open.
        TestSupport.clickText(user, "绑定微信账号");           // sends SendAuth state fentelix_wx_bind
        ctl.pause();

        SendAuth.Resp resp = new SendAuth.Resp();              // what WeChat hands back
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-" + System.nanoTime();
        resp.state = "fentelix_wx_bind";
        // The reply goes to WXEntryActivity as WeChat would deliver it. The state value marks it
        // as a bind rather than a login.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        TestSupport.waitFor("the bind reply", () -> !Util.wxLoginResult.isEmpty());
        // The screen is resumed only after the reply is stored, as on returning from WeChat. The
        // dialog and nickname checks come after this.
        ctl.resume();
        ShadowLooper.idleMainLooper();

        String unionid = serverAccount(email).getProperty("unionid");
        assertNotEquals("", unionid);
        assertEquals(unionid, Util.getUserUnionId(app));
        assertTrue(TestSupport.dialogTexts().contains("微信绑定成功"));
        assertEquals(Util.getUserNickname(app), ((TextView) user.findViewById(R.id.user_tv_nickname)).getText().toString());
        assertEquals(View.VISIBLE, user.findViewById(R.id.user_layout_unbind).getVisibility());

        TestSupport.clickText(user, "解除微信绑定");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the unbind reply",
                () -> TestSupport.dialogShows("解除微信绑定成功."));
        assertEquals("", Util.getUserUnionId(app));
        assertEquals("", Util.getUserNickname(app));
        assertEquals("", serverAccount(email).getProperty("unionid"));
        // After the unbind the label goes back to the bind text.
        assertEquals("绑定微信账号", ((TextView) user.findViewById(R.id.user_tv_bind)).getText().toString());
    }

    /** Back before the unbind reply: the unbind is stored, and the closed screen shows no dialog. */
    @Test
    public void unbindAnsweredAfterLeavingShowsNoDialog() throws Exception {
        // Binds straight through the server's wxLogin mode with the account's e-mail and password,
        // so the test starts already bound.
        List<NameValuePair> params = new ArrayList<>();          // bound as WXEntryActivity binds
        params.add(new NameValuePair("mode", "wxLogin"));
        params.add(new NameValuePair("code", "auth-" + System.nanoTime()));
        params.add(new NameValuePair("state", "fentelix_wx_bind"));
        params.add(new NameValuePair("email", email));
        params.add(new NameValuePair("password", Util.getLocalPassword(app)));
        Util.setUserUnionId(app, new ResultData(Util.http_post(Util.URL_USER, params)).getData("unionid"));
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();

        TestSupport.clickText(user, "解除微信绑定");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen is finished before the reply arrives. The reply must still clear the stored
        // unionid but show no dialog.
        user.finish();
        TestSupport.waitFor("the unbind reply", () -> Util.getUserUnionId(app).isEmpty());
        assertEquals("", serverAccount(email).getProperty("unionid"));
        assertFalse(TestSupport.dialogShows("解除微信绑定成功."));
    }

    @Test
    public void changePasswordOpensTheRecoveryThatFitsTheAccount() {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        TestSupport.clickText(user, "修改密码");
        // getNextStartedActivity takes the intent off the list, so the second click below is read
        // on its own.
        Intent next = shadowOf(user).getNextStartedActivity();
        assertEquals(GetPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("修改密码", next.getStringExtra("title"));

        // Login mode 2 is an anonymous account; the same button then opens AnonGetPassActivity
        // instead.
        Util.setUserLoginMode(app, 2);   // anonymous (serial) account
        TestSupport.clickText(user, "修改密码");
        assertEquals(AnonGetPassActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutForgetsTheAccountButKeepsKeysAndPassword() {
        Util.setUserUnionId(app, "u1");
        Util.setUserNickname(app, "nick");
        // Mode 1 is set so the test can see logout reset it to 0.
        Util.setUserLoginMode(app, 1);
        String password = Util.getLocalPassword(app);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();

        TestSupport.clickText(user, "退出登录");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("", Util.getUserEmail(app));
        assertEquals("", Util.getUserUnionId(app));
        assertEquals("", Util.getUserNickname(app));
        assertEquals(0, Util.getUserLoginMode(app));
        // Logout resets the agreement flag to "0", so the agreement dialog comes back on the next
        // start.
        assertEquals("0", Util.getConfig(app, "app_dialog_agree", ""));
        // The database keys and local password survive logout, unlike the account fields above.
        assertEquals(keys, Util.getDbKeys(app));
        assertEquals(password, Util.getLocalPassword(app));
        assertTrue(user.isFinishing());
        // Logout also kills the app's own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The Robolectric shadow of the system FingerprintManager, used to set whether a sensor is
     * present and how many fingerprints are enrolled.
     */
    private ShadowFingerprintManager fingerprint() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /** The server stand-in's stored account for this e-mail (accounts/<uid>.properties). */
    private static Properties serverAccount(String email) throws Exception {
        // Loads each account file as UTF-8 properties and returns the first whose email property
        // matches; it throws an AssertionError when none does.
        for (File f : new File(TestServer.DATA, "accounts").listFiles()) {
            Properties p = new Properties();
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            }
            if (email.equals(p.getProperty("email"))) return p;
        }
        throw new AssertionError("no server account for " + email);
    }
}
