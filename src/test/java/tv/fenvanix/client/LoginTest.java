/*
 * Starts LoginActivity as the launcher does, drives it through its own fields, then reads the
 * outcome from toasts, dialogs Robolectric recorded, the next started activity and stored
 * preferences. Entering is checked in one way: the screen finishes, MainActivity is started, and
 * the stored state under log2 is 1 after a login or 2 after skipping as a guest; a login also
 * persists the uid cookie. Failure paths check that nobody ends up logged in.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubsite.StandInSite;

/** The login screen: log in, empty fields, wrong password and captcha, a failed request, skip, register, saved state, offline. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static LoginActivity start() {
        StandInSite.start();
        // A launcher intent, as Android itself sends, so the screen sees a normal start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    private static void submit(LoginActivity a, String mail, String pass) {
        a.inputEmail.setText(mail);
        a.inputPassword.setText(pass);
        a.btnLogin.performClick();
    }

    /** Waits for a new alert dialog and returns its message. */
    private static AlertDialog awaitAlert(Dialog before) {
        // The dialog must differ from before, be an AlertDialog and be showing; before lets a test
        // skip an earlier dialog that is still the latest one.
        Ui.await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertMainOpened(LoginActivity a, int state) {
        // The screen must finish before its started intent is read; 0 is what log2 reads when it
        // was never stored.
        Ui.await(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(state, RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("log2", 0));
    }

    private static void assertLoggedIn(LoginActivity a) {
        assertMainOpened(a, 1);
        // A login stores a map containing uid in the default preferences and keeps the uid cookie
        // in the session.
        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("map", "");
        assertTrue(stored, stored.contains("uid"));
        assertNotNull(SessionManager.getInstance().getCookies().get("uid"));
    }

    @Test
    public void logsInFromTheLauncher() {
        LoginActivity a = start();
        submit(a, "alisa@example.org", "harbor-17");
        assertLoggedIn(a);
    }

    @Test
    public void emptyFieldGivesToastAndNoRequest() {
        LoginActivity a = start();
        for (String[] in : new String[][] {{"", "harbor-17"}, {"alisa@example.org", ""}}) {
            // Resetting toasts before each case makes each empty field produce its own message.
            ShadowToast.reset();
            submit(a, in[0], in[1]);
            assertEquals("Введите данные для входа!", ShadowToast.getTextOfLatestToast());
        }
        Ui.await(() -> true);
        // The progress dialog is still null, not merely hidden, so no request was begun.
        assertNull(a.dialogProgress);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, SessionManager.getInstance().getInLogin());
    }

    @Test
    public void wrongPasswordThenCaptcha() {
        LoginActivity a = start();
        submit(a, "boris@example.org", "not-the-password");
        // null lets any showing alert count, as none was open before.
        AlertDialog wrong = awaitAlert(null);
        assertEquals("Неправильный пароль или логин!", message(wrong));
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The next login asks for the captcha: its dialog opens with the picture.
        submit(a, "boris@example.org", "lighthouse-42");
        // After a rejected password the next attempt opens the captcha dialog with its picture
        // loaded.
        Ui.await(() -> a.dialog.isShowing());
        assertNotNull(((BitmapDrawable) a.image.getDrawable()).getBitmap());
        ShadowToast.reset();
        a.db.performClick();
        assertEquals("Введите код с картинки!", ShadowToast.getTextOfLatestToast());

        a.text.setText("wrong");
        a.db.performClick();
        // Passing the previous alert waits for the new one about the wrong code.
        AlertDialog badCode = awaitAlert(wrong);
        assertEquals("Неправильно введен код с картинки!", message(badCode));
        assertEquals(0, SessionManager.getInstance().getInLogin());

        // Trying again fetches a new picture; its code with the right password logs in.
        String old = StandInSite.lastCaptcha();
        badCode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await(() -> a.dialog.isShowing() && !badCode.isShowing() && !old.equals(StandInSite.lastCaptcha()));
        // A failed attempt is reported and logs nobody in; the dialog stays for the code.
        MainActivityTest.withoutNetwork(() -> {
            a.text.setText(StandInSite.lastCaptcha());
            a.db.performClick();
            Ui.await(() -> !a.dialogProgress.isShowing());
        });
        assertEquals("Ошибка, попробуйте еще раз!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.dialog.isShowing());
        assertEquals(0, SessionManager.getInstance().getInLogin());
        a.text.setText(StandInSite.lastCaptcha());
        a.db.performClick();
        assertLoggedIn(a);
    }

    @Test
    public void failedLoginIsReportedThenRetried() {
        LoginActivity a = start();
        MainActivityTest.withoutNetwork(() -> {
            submit(a, "alisa@example.org", "harbor-17");
            Ui.await(() -> "Ошибка, попробуйте еще раз!".equals(ShadowToast.getTextOfLatestToast()));
        });
        // After the failed request the progress dialog is dismissed, so the same submit can be
        // repeated.
        assertFalse(a.dialogProgress.isShowing());
        submit(a, "alisa@example.org", "harbor-17");
        assertLoggedIn(a);
    }

    @Test
    public void skipWarnsThenEntersAsGuestAndRegisterOpensTheSite() {
        LoginActivity a = start();
        a.registr.performClick();
        Intent reg = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reg.getAction());
        assertEquals("http://www.fenvanix.tv/reg", reg.getDataString());

        // While the warning shows the user is still not logged in; confirming it enters with state
        // 2.
        a.skiping.performClick();
        AlertDialog warning = awaitAlert(null);
        assertTrue(message(warning).startsWith("Скачивание, просмотр сериалов"));
        assertEquals(0, SessionManager.getInstance().getInLogin());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMainOpened(a, 2);
    }

    @Test
    public void savedStateForwardsAtOnce() {
        // With the logged state set to 1, the screen forwards to MainActivity without any input.
        SessionManager.getInstance().setLogged(1);
        assertMainOpened(start(), 1);
    }

    @Test
    public void offlineSaysThereIsNoConnection() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Without a connection the launch ends in a toast saying so.
        MainActivityTest.offline(LoginActivity.class, launch);
        assertEquals("Отсутствует подключение к интернету!", ShadowToast.getTextOfLatestToast());
    }
}
