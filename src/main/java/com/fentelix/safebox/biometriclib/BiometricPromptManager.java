/*
 * Checks whether fingerprint unlock can be offered, and runs one authentication at a time,
 * reporting its outcome to an OnBiometricIdentifyCallback. authenticate creates a Session, stores
 * it in the session field, and starts either the system prompt or the FingerprintManager path with
 * its own AlertDialog. Every system callback, button click and dialog cancel goes to a Session
 * method. Session.finish is the single gate: it sets finished, cancels the signal, dismisses the
 * dialog and clears the shared session field. Only its first call returns true, so later events
 * for the same session produce no callback.
 */
package com.fentelix.safebox.biometriclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

/**
 * Fingerprint unlock on the framework APIs: the system BiometricPrompt on Android 9 (API 28)
 * and later, FingerprintManager with a small dialog before that. Every callback arrives on the
 * main thread, and each authenticate() ends with at most one of onUsePassword, onSucceeded,
 * onError or onCancel; onFailed (a finger that did not match) leaves the prompt open.
 */
public class BiometricPromptManager {

    private static final String TITLE = "指纹验证";
    private static final String DESCRIPTION = "请验证已有指纹";
    private static final String USE_PASSWORD = "使用密码";
    //取消类错误码(BIOMETRIC_ERROR_CANCELED / BIOMETRIC_ERROR_USER_CANCELED，指纹API相同)
    private static final int ERROR_CANCELED = BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
    private static final int ERROR_USER_CANCELED = BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;

    private final Activity activity;
    /**
     * Used to deliver FingerprintManager callbacks on the main thread; the prompt path uses the
     * activity's main executor instead.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running authentication, or null. Session.finish clears it only while it still points at
     * that same session, so an older session finishing never clears a newer one.
     */
    private Session session;

    private BiometricPromptManager(Activity activity) {
        this.activity = activity;
    }

    public static BiometricPromptManager from(Activity activity) {
        return new BiometricPromptManager(activity);
    }

    /**
     * True when the device has fingerprint hardware, at least one enrolled fingerprint and a
     * secure lock screen.
     */
    public boolean isBiometricPromptEnable() {
        // The API 23 check comes first, so the FingerprintManager calls are never reached on older
        // releases. Any false part makes the whole result false, including a RuntimeException
        // caught in the helpers below.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && isHardwareDetected()
                && hasEnrolledFingerprints()
                && isKeyguardSecure();
    }

    @SuppressWarnings("deprecation")
    public boolean isHardwareDetected() {
        FingerprintManager fm = getFingerprintManager();
        try {
            // An exception from the service counts as no hardware instead of being passed to the
            // caller.
            return fm != null && fm.isHardwareDetected();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public boolean hasEnrolledFingerprints() {
        FingerprintManager fm = getFingerprintManager();
        try {
            return fm != null && fm.hasEnrolledFingerprints();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean isKeyguardSecure() {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardSecure();
    }

    /**
     * Shows the fingerprint prompt. An authentication still running from an earlier call is
     * cancelled first, without a callback.
     */
    public void authenticate(OnBiometricIdentifyCallback callback) {
        // The old session's finish runs without a callback, so its caller hears nothing more.
        // Later system events for that session are dropped because its finished flag is already
        // set.
        if (session != null) session.cancelQuietly();
        Session s = new Session(callback);
        // Assigned before starting, so that an error raised synchronously during the start can
        // still clear it through finish.
        session = s;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                s.startPrompt();
            } else {
                s.startFingerprint();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A start that throws is reported once through onError with code -1. The message falls
            // back to a fixed text when the exception has none.
            s.error(-1, e.getMessage() == null ? "指纹识别不可用" : e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private FingerprintManager getFingerprintManager() {
        // FingerprintManager exists only from API 23, so older releases get null, which every
        // caller treats as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        try {
            return (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * One authentication: holds its cancellation signal and makes sure the caller hears
     * about its end only once.
     */
    private class Session {
        private final OnBiometricIdentifyCallback callback;
        /**
         * One signal per session, so cancelling it stops only this session's recognition.
         */
        private final CancellationSignal cancellationSignal = new CancellationSignal();
        /**
         * Set once by finish and never reset; this flag is what limits each session to a single
         * ending callback.
         */
        private boolean finished = false;
        private AlertDialog dialog;

        Session(OnBiometricIdentifyCallback callback) {
            this.callback = callback;
        }

        void startPrompt() {
            // The negative button leads to usePassword, which ends the session and calls
            // onUsePassword.
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(TITLE)
                    .setDescription(DESCRIPTION)
                    .setNegativeButton(USE_PASSWORD, activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            usePassword();
                        }
                    })
                    .build();
            prompt.authenticate(cancellationSignal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    error(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    succeeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    failed();
                }
            });
        }

        @SuppressWarnings("deprecation")
        void startFingerprint() {
            FingerprintManager fm = getFingerprintManager();
            // Without a manager, the session ends at once through error with code -1. That is not
            // a cancel code, so the caller gets onError.
            if (fm == null) {
                error(-1, "指纹识别不可用");
                return;
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(TITLE)
                    .setMessage("请按压指纹传感器")
                    .setNegativeButton(USE_PASSWORD, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            usePassword();
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            cancel();
                        }
                    })
                    .create();
            // A touch outside does not close the dialog. Back still cancels it through the
            // OnCancelListener, which ends the session just like the cancel button.
            dialog.setCanceledOnTouchOutside(false);
            // No CryptoObject and flags 0, so this only checks the finger; results are posted
            // through mainHandler.
            fm.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    error(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    succeeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    // On a mismatch the dialog stays open and only its message changes. finished
                    // is checked so that a dialog already closed is not updated.
                    if (dialog != null && !finished) dialog.setMessage("指纹不匹配，请重试");
                    failed();
                }
            }, mainHandler);
            // Showing is skipped for a finishing activity, but recognition has already started and
            // can still report a result.
            if (!activity.isFinishing()) dialog.show();
        }

        //结束本次验证：停止识别并关闭对话框，返回是否首次结束
        private boolean finish() {
            if (finished) return false;
            finished = true;
            // Cancelling the signal stops recognition. A cancel error that the system reports
            // afterwards reaches error() with finished already true, so it produces no second
            // callback.
            if (!cancellationSignal.isCanceled()) cancellationSignal.cancel();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // Cleared only while this is still the current session.
            if (session == this) session = null;
            return true;
        }

        void cancelQuietly() {
            finish();
        }

        void usePassword() {
            if (finish() && callback != null) callback.onUsePassword();
        }

        void succeeded() {
            if (finish() && callback != null) callback.onSucceeded();
        }

        void failed() {
            // A mismatch does not end the session, and once the session has finished it is no
            // longer reported.
            if (!finished && callback != null) callback.onFailed();
        }

        //取消类错误码按取消处理，其余回调onError
        void error(int code, CharSequence reason) {
            // Cancel codes end as onCancel. Any other code, including the -1 this class uses, ends
            // as onError, with a null reason turned into an empty string.
            if (code == ERROR_CANCELED || code == ERROR_USER_CANCELED) {
                cancel();
            } else if (finish() && callback != null) {
                callback.onError(code, reason == null ? "" : reason.toString());
            }
        }

        void cancel() {
            if (finish() && callback != null) callback.onCancel();
        }
    }

    public interface OnBiometricIdentifyCallback {
        void onUsePassword();

        void onSucceeded();

        void onFailed();

        void onError(int code, String reason);

        void onCancel();
    }
}
