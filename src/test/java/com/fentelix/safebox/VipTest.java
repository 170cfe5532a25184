/*
 * Opens VipActivity the two ways the app does, from the cloud screen's buy link and from
 * AddAlbumActivity's hide switch. It checks the product list loaded from the pay server, the
 * browser pay intent and the toast shown when the other pay option has no app to open. It also
 * checks that going through a purchase unlocks nothing afterwards: AddAlbumActivity re-asks the
 * server on the result, and the next albums screen reloads login info. State is read from Util's
 * static flags after each server call is awaited.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fentelix.safebox.BoerUtil.IconMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The VIP screen (J35): products from the pay server, Alipay and WeChat paths; nothing is ever paid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        email = TestSupport.newEmail();
        TestSupport.register(email, "abcde");
        // Sets the animation_skip config to "1" before any screen is built.
        Util.setConfig(ctx, "animation_skip", "1");
    }

    @Test
    public void vipScreenListsTheProductsAndPaysOnlyOutsideTheApp() throws Exception {
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        TestSupport.clickText(cloud, "购买 / 扩容云存储空间");
        Intent opened = shadowOf(cloud).getNextStartedActivity();
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, opened).setup().get();
        Spinner spinner = vip.findViewById(R.id.vip_spinner);
        // Products arrive from the server off the UI thread; the spinner has no adapter until they
        // are loaded.
        TestSupport.waitFor("the products", () -> spinner.getAdapter() != null);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) titles.add(spinner.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("云存储 12个月", "功能：隐藏相册", "伪装：EXIF工具", "伪装：计算器",
                "伪装：二维码生成器", "伪装：LED灯牌", "伪装：反馈"), titles);
        // Opened from the cloud screen, the first product is preselected, and the name, price and
        // account email fields follow it.
        assertEquals("云存储 12个月", spinner.getSelectedItem());
        assertEquals("云存储空间（12个月）", text(vip, R.id.vip_tv_name));
        assertEquals("￥60.00", text(vip, R.id.vip_tv_price));
        assertEquals(email, text(vip, R.id.vip_tv_email));

        // Alipay (preselected): a notice, then the pay page in the browser.
        vip.findViewById(R.id.button).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VIP", shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(vip).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The email is URL-encoded in GB2312 and sent as both name and memo, with the app version
        // appended.
        String name = URLEncoder.encode(email, "GB2312");
        assertEquals("http://pay.example/pay_wap/pay.php?name=" + name + "&type=XC-C12&memo=" + name
                + "&ver=" + Util.getVersion(ctx), browser.getDataString());
        // The pay-success result code is set once the pay page is opened, before anything is paid.
        assertEquals(Util.REQUEST_CODE_PAY_SUCCESS, shadowOf(vip).getResultCode());

        // WeChat: no WeChat app on this device.
        ((RadioButton) vip.findViewById(R.id.pay_rb_wx)).performClick();
        vip.findViewById(R.id.button).performClick();
        // Robolectric has no app installed for this option, so a toast is shown and nothing is
        // started.
        assertEquals("您未安装微信,请安装后再试或使用支付宝付款.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseAttemptLeavesTheLicenceGatesClosed() throws Exception {
        // Mode 0 opens AddAlbumActivity, whose hide switch starts VipActivity for a result with
        // the hidden-album product preselected.
        AddAlbumActivity add = Robolectric.buildActivity(AddAlbumActivity.class, new Intent().putExtra("mode", 0)).setup().get();
        Switch hide = add.findViewById(R.id.album_add_switch_hide);
        hide.performClick();
        ShadowActivity.IntentForResult buy = shadowOf(add).getNextStartedActivityForResult();
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, buy.intent).setup().get();
        Spinner spinner = vip.findViewById(R.id.vip_spinner);
        TestSupport.waitFor("the products", () -> spinner.getAdapter() != null);
        assertEquals("功能：隐藏相册", spinner.getSelectedItem());
        vip.findViewById(R.id.button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        vip.finish();

        // AddAlbum re-asks the server (getUserMode) on the "paid" result: still nothing owned.
        shadowOf(add).receiveResult(buy.intent, shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent());
        // rsData becoming non-null marks that getUserMode has answered; the idle then runs its UI
        // update.
        TestSupport.waitFor("getUserMode", () -> add.rsData != null);
        ShadowLooper.idleMainLooper();
        assertFalse(Util.mode_fun[0].isEnable());
        assertEquals("隐藏相册（38元解锁）", hide.getText().toString());
        assertFalse(hide.isChecked());

        // The next start's getLoginInfo reports no VIP and no module either.
        Robolectric.buildActivity(AlbumsActivity.class).setup();
        // url_upload being non-empty is taken as the sign that getLoginInfo has finished.
        TestSupport.waitFor("getLoginInfo", () -> !Util.url_upload.isEmpty());
        assertFalse(Util.isVip);
        // Every mode from index 1 onward must stay disabled, as well as the first function gate.
        for (IconMode m : Arrays.copyOfRange(Util.modes, 1, Util.modes.length)) assertFalse(m.getName(), m.isEnable());
        assertFalse(Util.mode_fun[0].isEnable());
    }

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
