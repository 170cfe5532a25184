/*
 * Tests the screen for choosing a disguise icon. Each test registers an account, then opens
 * KeySettingActivity through open, which waits until Util.mode_hasList has been filled. One test
 * marks the calculator mode as owned by replacing mode_hasList and calling Util.checkModes. It
 * then checks preview, apply, the exit dialog, the enabled states of the launcher aliases and the
 * process kill. The other test leaves the mode unowned and checks that applying only starts
 * VipActivity and changes no stored mode, dialog, alias or process.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Choosing a disguise icon (J37): owned mode switches the launcher alias; unowned opens the purchase. */
@RunWith(RobolectricTestRunner.class)
public class KeySettingTest {
    /**
     * Read when the test object is built, so alias() can use it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Every test needs a registered account before the screen is opened.
        TestSupport.register(TestSupport.newEmail(), "secret1");
    }

    /** Opens the screen and waits until the server's list of owned modes has been applied. */
    private KeySettingActivity open() throws InterruptedException {
        KeySettingActivity ks = Robolectric.buildActivity(KeySettingActivity.class).setup().get();
        // The owned list is filled in later, so polling for a non-null mode_hasList keeps the
        // tests from racing that reply.
        TestSupport.waitFor("the owned modes", () -> Util.mode_hasList != null);
        return ks;
    }

    @Test
    public void ownedDisguiseSwitchesTheLauncherIcon() throws Exception {
        KeySettingActivity ks = open();
        // Overwrites the list and reapplies it, so the test decides which disguise counts as
        // owned.
        Util.mode_hasList = new String[]{"I2"};   // the calculator bought (billing side set by the test)
        Util.checkModes();

        // With mode 2 owned, selecting it labels the apply button with the use text, not a price.
        ks.findViewById(R.id.ks_mode2).performClick();
        Button apply = ks.findViewById(R.id.ks_btn_apply);
        assertEquals("使用", apply.getText().toString());
        // Preview starts CalculatorActivity with the boolean preview extra set to true.
        ks.findViewById(R.id.ks_btn_preview).performClick();
        Intent preview = shadowOf(ks).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("preview", false));

        apply.performClick();
        // Apply stores mode 2 at once, before the user confirms the dialog.
        assertEquals(2, Util.getLauncherMode(app));
        Dialog msg = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(msg.getWindow().getDecorView()).contains("应用将退出，请通过“计算器”入口重新进入程序"));
        ((AlertDialog) msg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        PackageManager pm = app.getPackageManager();
        // For mode 2, alias Launcher3 becomes enabled and Launcher1 disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias(3)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias(1)));
        assertTrue(ks.isFinishing());
        // The switch ends with the screen finishing and the app killing its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unpaidDisguiseOpensThePurchaseAndChangesNothing() throws Exception {
        KeySettingActivity ks = open();
        // Without ownership the paid label stays visible and the apply button shows the price
        // text.
        assertEquals(View.VISIBLE, ks.findViewById(R.id.stext2).getVisibility());   // "付费" label stays

        ks.findViewById(R.id.ks_mode2).performClick();
        Button apply = ks.findViewById(R.id.ks_btn_apply);
        assertEquals("20元解锁", apply.getText().toString());
        apply.performClick();

        // Applying only starts VipActivity, with a default extra naming the item to unlock.
        Intent buy = shadowOf(ks).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("XC-MI2", buy.getStringExtra("default"));
        // Nothing else may change: the mode stays 0, no dialog is showing, Launcher3 keeps its
        // default state and the process lives on.
        assertEquals(0, Util.getLauncherMode(app));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(alias(3)));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    private ComponentName alias(int n) {
        // Builds the component name of a launcher alias as the package name plus .Launcher and n.
        return new ComponentName(app, app.getPackageName() + ".Launcher" + n);
    }
}
