package com.ixsaza.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.ixsaza.app.R;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.view.fragment.SimpleDialogFragment;
import com.ixsaza.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sign up, sign in, reset password and sign out, through the app's screens and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignFlowTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** A number no earlier run registered (the server keeps its state while it runs). */
    static String newPhone() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    interface Cond {
        boolean ok();
    }

    static void waitFor(Cond c) throws InterruptedException {
        for (int i = 0; i < 1200 && !c.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), c.ok());
    }

    static Intent next(final Activity a) throws InterruptedException {
        final Intent[] box = new Intent[1];
        waitFor(new Cond() {
            public boolean ok() {
                return box[0] != null || (box[0] = shadowOf(a).getNextStartedActivity()) != null;
            }
        });
        return box[0];
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void waitFinished(final Activity a) throws InterruptedException {
        waitFor(new Cond() {
            public boolean ok() {
                return a.isFinishing();
            }
        });
    }

    /** Opens the verify screen from intent, types the code the server sent to phone, and goes on. */
    static Intent verify(Intent intent, String phone) throws InterruptedException {
        PhoneNumberVerifyActivity verify = Robolectric.buildActivity(PhoneNumberVerifyActivity.class, intent).setup().get();
        type(verify, R.id.phone_number_verify_code_et, StandInServer.smsCode(phone));
        verify.findViewById(R.id.phone_number_verify_next_fl).performClick();
        return next(verify);
    }

    static String signUp(String phone, String password) throws InterruptedException {
        SignInUpActivity signInUp = Robolectric.buildActivity(SignInUpActivity.class).setup().get();
        type(signInUp, R.id.sign_in_up_phone_number_et, phone);
        signInUp.findViewById(R.id.sign_in_up_sign_up_fl).performClick();
        Intent profileIntent = verify(next(signInUp), phone);
        assertEquals(SignUpProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        SignUpProfileActivity profile = Robolectric.buildActivity(SignUpProfileActivity.class, profileIntent).setup().get();
        type(profile, R.id.sign_up_profile_nickname_et, "新玩家");
        type(profile, R.id.sign_up_profile_password_et, password);
        profile.findViewById(R.id.sign_up_profile_done_fl).performClick();
        waitFinished(profile);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        return phone;
    }

    static SignInActivity signIn(String phone, String password) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.sign_in_phone_number_et, phone);
        type(signIn, R.id.sign_in_password_et, password);
        signIn.findViewById(R.id.sign_in_fl).performClick();
        return signIn;
    }

    @Test
    public void signUpSignOutSignIn() throws InterruptedException {
        final Activity app = Robolectric.buildActivity(SignInUpActivity.class).get();
        String phone = signUp(newPhone(), "secret1");
        assertTrue(Preference.isSignedIn(app));
        assertEquals("新玩家", Preference.getUser(app).getNickname());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_sign_out_tv).performClick();
        assertFalse(Preference.isSignedIn(app));

        SignInActivity signIn = signIn(phone, "secret1");
        waitFinished(signIn);
        assertEquals(1, shadowOf(signIn).getResultIntent().getIntExtra("login", 0));
        assertEquals("新玩家", Preference.getUser(app).getNickname());
    }

    @Test
    public void signInAnswersEmptyFieldAndWrongPassword() throws InterruptedException {
        String phone = signUp(newPhone(), "secret2");
        Preference.signOut(RuntimeEnvironment.getApplication());

        SignInActivity empty = signIn("", "secret2");
        assertEquals(empty.getString(R.string.phone_number_blank), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        final SignInActivity wrong = signIn(phone, "wrong1");
        waitFor(new Cond() {
            public boolean ok() {
                return wrong.findViewById(R.id.sign_in_fl).isEnabled();
            }
        });
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        assertFalse(Preference.isSignedIn(wrong));
    }

    @Test
    public void resetPasswordThenSignIn() throws InterruptedException {
        String number = signUp(newPhone(), "secret3");
        Preference.signOut(RuntimeEnvironment.getApplication());

        SignInUpActivity signInUp = Robolectric.buildActivity(SignInUpActivity.class).setup().get();
        signInUp.findViewById(R.id.sign_in_up_forget_password_tv).performClick();
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class, next(signInUp)).setup().get();
        type(phone, R.id.phone_number_et, number);
        phone.findViewById(R.id.phone_number_next_fl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) phone.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent resetIntent = verify(next(phone), number);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent).setup().get();
        type(reset, R.id.reset_password_password_et, "newpass3");
        reset.findViewById(R.id.reset_password_done_fl).performClick();
        waitFinished(reset);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        SignInActivity signIn = signIn(number, "newpass3");
        waitFinished(signIn);
        assertNotNull(Preference.getUser(signIn).getNickname());
        assertTrue(Preference.isSignedIn(signIn));
    }

    @Test
    public void resetPasswordCodeArrivesWhileAway() throws InterruptedException {
        String number = signUp(newPhone(), "secret4");
        ActivityController<PhoneNumberActivity> controller = Robolectric.buildActivity(PhoneNumberActivity.class).setup();
        PhoneNumberActivity phone = controller.get();
        type(phone, R.id.phone_number_et, number);
        phone.findViewById(R.id.phone_number_next_fl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleDialogFragment confirm = (SimpleDialogFragment) phone.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
        // the user confirms, then leaves the app while the code is sent
        phone.onClicked(confirm, confirm.getDialog(), DialogInterface.BUTTON_POSITIVE, 0);
        controller.pause().saveInstanceState(new Bundle()).stop();
        assertEquals(PhoneNumberVerifyActivity.class.getName(), next(phone).getComponent().getClassName());
    }

    @Test
    public void newLoginElsewhereSignsOut() {
        AppStartTest.saveSignedInUser(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        main.sendBroadcast(new Intent(ChatService.ACTION_NEW_LOGIN), ChatService.BROADCAST_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Preference.isSignedIn(main));
        // started intents are kept app-wide: MainActivity answers with the sign-in screen, the other screen with MainActivity
        String started = shadowOf(main).getNextStartedActivity().getComponent().getClassName() + " "
                + shadowOf(main).getNextStartedActivity().getComponent().getClassName();
        assertTrue(started.contains(SignInUpActivity.class.getName()) && started.contains(MainActivity.class.getName()));
        assertTrue(settings.isFinishing());
    }
}
