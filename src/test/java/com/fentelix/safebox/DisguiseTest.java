/*
 * Drives each disguise screen under Robolectric with native graphics, reaching it the way a user
 * would from the start screen. Every test calls launch, which registers an account with the
 * digit-only password, stores a launcher mode and checks that MainActivity starts the matching
 * disguise and finishes. The intent that launch returns then builds the disguise activity, whose
 * visible tool is exercised: EXIF viewer, calculator, QR generator, LED sign or error page.
 * Several tests end with assertPasswordOpensVault, which types the password into that screen's
 * text field and expects AlbumsActivity to start. Small helpers press buttons in order, write a
 * test JPEG and render a view into a bitmap so two frames can be compared.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The five disguise launchers (J9): each tool works, and typing the startup password opens the vault. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisguiseTest {
    /** Digits only, so that it can be typed on the calculator's keys. */
    private static final String PASSWORD = "13579";
    /**
     * Set in setUp for each test; launch needs it to store the launcher mode.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void exifToolShowsAndDeletesTags() throws Exception {
        // Mode 1 selects the EXIF tool. launch also registers the account whose password is typed
        // at the end.
        Intent it = launch(1, ExifActivity.class);
        // Writes a plain red JPEG, then saves make, model and date-time tags into it, so the tool
        // has known values to show, query and remove.
        File jpg = new File(Environment.getExternalStorageDirectory(), "holiday.jpg");
        writeJpeg(jpg);
        ExifInterface tags = new ExifInterface(jpg.getPath());
        tags.setAttribute(ExifInterface.TAG_MAKE, "Canon");
        tags.setAttribute(ExifInterface.TAG_MODEL, "EOS 5D");
        tags.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        tags.saveAttributes();
        // Registers the file as an image/jpeg media entry, so the Uri returned as the pick result
        // points at it.
        Uri uri = TestSupport.addMedia(false, jpg, "image/jpeg", 64, 48, 0);

        // Reusing the intent from launch gives the activity the same extras that MainActivity gave
        // it.
        ExifActivity exif = Robolectric.buildActivity(ExifActivity.class, it).setup().get();
        TestSupport.clickText(exif, "选择照片");
        // The pick button must start an ACTION_PICK for a result. The test answers it directly
        // with RESULT_OK and the media Uri, which makes the activity read the tags into the info
        // text.
        IntentForResult pick = shadowOf(exif).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(exif).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TextView info = exif.findViewById(R.id.exif_tv_info);
        assertTrue(info.getText().toString().contains("拍摄设备：Canon"));
        assertTrue(info.getText().toString().contains("拍摄时间：2020:01:02 03:04:05"));

        ((EditText) exif.findViewById(R.id.exif_et_search)).setText("Model");
        // A query by tag name shows the value in a dialog, which must be dismissed before the next
        // click.
        TestSupport.clickText(exif, "查询");
        assertTrue(TestSupport.dialogShows("Model的值是：EOS 5D"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Clearing rewrites the file itself: the info text then shows the make as null, and a
        // fresh ExifInterface on the same path finds neither make nor model.
        TestSupport.clickText(exif, "清除EXIF信息");
        assertTrue(TestSupport.dialogShows("已从照片中清除了时间和位置等信息"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(info.getText().toString().contains("拍摄设备：null"));
        ExifInterface after = new ExifInterface(jpg.getPath());
        assertNull(after.getAttribute(ExifInterface.TAG_MAKE));
        assertNull(after.getAttribute(ExifInterface.TAG_MODEL));

        // On this screen the search field doubles as the password field.
        assertPasswordOpensVault(exif, R.id.exif_et_search);
    }

    @Test
    public void exifToolAsksAgainAfterUnreadableImage() throws Exception {
        // The media entry points at a file that is never written, so reading it has to fail.
        Uri gone = TestSupport.addMedia(false, new File(Environment.getExternalStorageDirectory(), "gone.jpg"),
                "image/jpeg", 64, 48, 0);
        ExifActivity exif = Robolectric.buildActivity(ExifActivity.class, launch(1, ExifActivity.class)).setup().get();
        TestSupport.clickText(exif, "选择照片");
        IntentForResult pick = shadowOf(exif).getNextStartedActivityForResult();
        shadowOf(exif).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
        // After the failed read the tool keeps no image, so a later query asks the user to choose
        // a photo first instead of querying.
        assertEquals("读取信息失败", ShadowToast.getTextOfLatestToast());
        ((EditText) exif.findViewById(R.id.exif_et_search)).setText("Model");
        TestSupport.clickText(exif, "查询");
        assertEquals("请先选择一张照片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calculatorComputesAndOpensVaultOnPassword() throws Exception {
        // Mode 2 selects the calculator.
        Intent it = launch(2, CalculatorActivity.class);
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class, it).setup().get();
        EditText display = calc.findViewById(R.id.cal_edit);

        // Traced with precedence: 3×4 is 12, ÷8 gives 1.5, and 12 plus that gives 13.5.
        // Multiplication and division must bind tighter than addition.
        press(calc, R.id.cal_btn_1, R.id.cal_btn_2, R.id.cal_btn_add, R.id.cal_btn_3, R.id.cal_btn_mul,
                R.id.cal_btn_4, R.id.cal_btn_div, R.id.cal_btn_8, R.id.cal_btn_equal);
        assertEquals("13.5", display.getText().toString());   // 12+3×4÷8
        press(calc, R.id.cal_btn_clean);
        // Nested brackets: (1+2) is 3, and times 3 gives 9, shown without a decimal point.
        press(calc, R.id.cal_btn_lp, R.id.cal_btn_lp, R.id.cal_btn_1, R.id.cal_btn_add, R.id.cal_btn_2,
                R.id.cal_btn_rp, R.id.cal_btn_rp, R.id.cal_btn_mul, R.id.cal_btn_3, R.id.cal_btn_equal);
        assertEquals("9", display.getText().toString());   // ((1+2))×3
        press(calc, R.id.cal_btn_clean);
        // Zero divided by a number gives 0, shown as an integer.
        press(calc, R.id.cal_btn_0, R.id.cal_btn_div, R.id.cal_btn_5, R.id.cal_btn_equal);
        assertEquals("0", display.getText().toString());   // 0÷5
        press(calc, R.id.cal_btn_clean);
        // A bracket with a negative result: 2-7 is -5, and 5-(-5) is 10.
        press(calc, R.id.cal_btn_5, R.id.cal_btn_sub, R.id.cal_btn_lp, R.id.cal_btn_2, R.id.cal_btn_sub,
                R.id.cal_btn_7, R.id.cal_btn_rp, R.id.cal_btn_equal);
        assertEquals("10", display.getText().toString());   // 5-(2-7)
        // Clean empties the display completely.
        press(calc, R.id.cal_btn_clean);
        assertEquals("", display.getText().toString());

        // The calculator's own keys type the password. Four of its five digits leave the activity
        // open; the fifth starts AlbumsActivity and finishes the calculator.
        press(calc, R.id.cal_btn_1, R.id.cal_btn_3, R.id.cal_btn_5, R.id.cal_btn_7);
        assertFalse(calc.isFinishing());
        press(calc, R.id.cal_btn_9);
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(calc));
        assertTrue(calc.isFinishing());
    }

    @Test
    public void qrCodeIsCreatedAndSaved() throws Exception {
        // Mode 3 selects the QR generator.
        Intent it = launch(3, QRCodeActivity.class);
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, it).setup().get();
        ((EditText) qr.findViewById(R.id.code_et)).setText("https://example.com/hello");
        TestSupport.clickText(qr, "生成二维码");

        // The generated code is read back from the ImageView as a bitmap 400 pixels wide.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.code_img)).getDrawable()).getBitmap();
        assertEquals(400, code.getWidth());
        // The pixels go through ZXing's hybrid binarizer and QR reader. Decoding must give back
        // the exact input text, which proves the image is a readable QR code and not just any
        // bitmap.
        int[] px = new int[code.getWidth() * code.getHeight()];
        code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap scan = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)));
        assertEquals("https://example.com/hello", new QRCodeReader().decode(scan).getText());

        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // mkdirs must succeed, so DCIM does not exist before the save that is expected to write
        // into it.
        assertTrue(dcim.mkdirs());
        assertTrue(qr.findViewById(R.id.code_btn_save).isEnabled());
        TestSupport.clickText(qr, "保存到相册");
        assertEquals("图片已成功保存到系统相册", ShadowToast.getTextOfLatestToast());
        // After saving, DCIM must hold exactly one non-empty .jpg.
        File[] saved = dcim.listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        assertPasswordOpensVault(qr, R.id.code_et);
    }

    @Test
    public void qrCodeFailureDropsTheOldCode() throws Exception {
        // A first, short text produces a code and enables saving.
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, launch(3, QRCodeActivity.class)).setup().get();
        EditText text = qr.findViewById(R.id.code_et);
        text.setText("hello");
        TestSupport.clickText(qr, "生成二维码");
        assertTrue(qr.findViewById(R.id.code_btn_save).isEnabled());
        // Replacing the NUL characters of a zero-filled char array gives 8000 copies of 'x'.
        text.setText(new String(new char[8000]).replace('\0', 'x'));   // too long for a QR code
        TestSupport.clickText(qr, "生成二维码");
        // A failed generation must clear the ImageView's bitmap and disable saving, so the
        // previous code can't be saved under the new text.
        assertEquals("生成二维码出错", ShadowToast.getTextOfLatestToast());
        assertNull(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.code_img)).getDrawable()).getBitmap());
        assertFalse(qr.findViewById(R.id.code_btn_save).isEnabled());
    }

    @Test
    public void ledSignScrollsText() throws Exception {
        // Mode 4 selects the LED sign.
        Intent it = launch(4, LEDActivity.class);
        LEDActivity led = Robolectric.buildActivity(LEDActivity.class, it).setup().get();
        ((EditText) led.findViewById(R.id.led_et)).setText("欢迎光临 WELCOME");
        // Showing the sign hides the input layout and shows the display layout.
        TestSupport.clickText(led, "显示灯牌");
        assertTrue(led.findViewById(R.id.led_layout2).isShown());
        assertFalse(led.findViewById(R.id.led_layout1).isShown());

        View sign = led.findViewById(R.id.led_text);
        // The main looper advances 100 ms and then 400 ms more between two renders of the same
        // view, letting the scroll run, so the two frames must differ.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Bitmap first = draw(sign);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Bitmap later = draw(sign);
        assertFalse("the text moves", first.sameAs(later));

        // Back on the sign returns to the input layout instead of leaving the activity, which
        // still accepts the password afterwards.
        led.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(led.findViewById(R.id.led_layout1).isShown());
        assertPasswordOpensVault(led, R.id.led_et);
    }

    @Test
    public void ledAutoColorCyclesWithEmptyInterval() throws Exception {
        LEDActivity led = Robolectric.buildActivity(LEDActivity.class, launch(4, LEDActivity.class)).setup().get();
        ((EditText) led.findViewById(R.id.led_et)).setText("OPEN");
        // With auto colour on and the interval field empty, the sign must still cycle colours
        // rather than fail to start.
        led.findViewById(R.id.led_sw2).performClick();   // auto colour on
        ((EditText) led.findViewById(R.id.led_et_span)).setText("");
        TestSupport.clickText(led, "显示灯牌");
        assertTrue(led.findViewById(R.id.led_layout2).isShown());
        // A real sleep does not idle the main looper, so color must still be 0: timer ticks change
        // the colour only through the UI thread.
        Thread.sleep(1500);   // the 1 s timer has fired, but the colour changes on the UI thread only
        assertEquals(0, led.color);
        // Polls until at least two colour changes have been applied.
        TestSupport.waitFor("two colour changes", () -> led.color >= 2);
        led.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void errorPageReportsFailure() throws Exception {
        // Mode 5 selects the error page.
        Intent it = launch(5, ErrorActivity.class);
        ErrorActivity err = Robolectric.buildActivity(ErrorActivity.class, it).setup().get();
        // The report's outcome arrives later, so the test polls for the failure toast instead of
        // asserting at once.
        TestSupport.clickText(err, "发送错误报告");
        TestSupport.waitFor("the report toast", () -> "Connection failure.".equals(ShadowToast.getTextOfLatestToast()));
        assertPasswordOpensVault(err, R.id.err_et);
    }

    /** A stored account with launcher mode set: the start screen opens the disguise and closes. */
    private Intent launch(int mode, Class<? extends Activity> disguise) {
        // Each call registers a fresh email with the shared password, so the later password check
        // matches this account.
        TestSupport.register(TestSupport.newEmail(), PASSWORD);
        // The stored launcher mode decides which activity MainActivity opens.
        Util.setLauncherMode(app, mode);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent it = shadowOf(main).getNextStartedActivity();
        // After reading the one intent it needs, the test clears MainActivity's queue of started
        // intents.
        shadowOf(main).clearNextStartedActivities();
        // MainActivity must hand off to the expected disguise and finish itself, leaving only the
        // disguise open.
        assertEquals(disguise.getName(), it.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return it;
    }

    /** Typed one key at a time, the password opens the vault on its last character, not before. */
    private static void assertPasswordOpensVault(Activity a, int field) {
        EditText et = a.findViewById(field);
        // Clearing first keeps leftover text, such as the EXIF search term, from combining with
        // the typed digits.
        et.setText("");
        // Appends every character but the last one at a time, so each prefix is seen. Nothing may
        // open before the final character.
        for (int i = 0; i < PASSWORD.length() - 1; i++) et.append(PASSWORD.substring(i, i + 1));
        assertFalse(a.isFinishing());
        et.append(PASSWORD.substring(PASSWORD.length() - 1));
        // Idles the main looper so that a posted launch runs before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(a));
        assertTrue(a.isFinishing());
    }

    private static void press(Activity a, int... keys) {
        // Clicks each view in the given order, so the ids form the key sequence typed on the
        // calculator.
        for (int id : keys) a.findViewById(id).performClick();
    }

    private static void writeJpeg(File f) throws Exception {
        // A 64x48 solid red bitmap compressed at quality 90 gives a real JPEG file, which
        // ExifInterface needs before it can save tags.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    private static Bitmap draw(View v) {
        // The view must already be laid out, or there is no size to render. It is drawn into an
        // ARGB_8888 bitmap of its own size, so frames can be compared with sameAs.
        assertTrue("laid out", v.getWidth() > 0 && v.getHeight() > 0);
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }
}
