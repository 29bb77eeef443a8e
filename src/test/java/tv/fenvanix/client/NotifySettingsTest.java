/*
 * Opens NotifySettings through MainActivity's settings menu item and checks the defaults shown on
 * a fresh profile. It then checks that each click writes to SessionManager and to the "prefs" file
 * at once, and that a second instance reads those values back. Choosing the second option stores
 * mode 1 and enables the selection button, which opens NamesListActivity. Choosing the first
 * option stores 0 and disables the button again.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubsite.StandInSite;

/** Notification settings, opened from the main screen's menu: each change is saved at once. */
@RunWith(RobolectricTestRunner.class)
public class NotifySettingsTest {

    @Test
    public void showsAndSavesSettingsAtOnce() {
        StandInSite.start();
        SessionManager sm = SessionManager.getInstance();
        SharedPreferences prefs = sm.getSharedPreferences("prefs", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NotifySettings.class.getName(), open.getComponent().getClassName());

        NotifySettings s = Robolectric.buildActivity(NotifySettings.class, open).setup().get();
        // On a fresh profile the checkbox is on, the first option is chosen and the selection
        // button is disabled.
        assertTrue(s.cb.isChecked());
        assertTrue(s.one.isChecked());
        assertFalse(s.selection.isEnabled());

        s.two.performClick();
        assertEquals(1, sm.getNotify());
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(1, prefs.getInt("notify", -1));
        assertTrue(s.selection.isEnabled());
        s.selection.performClick();
        assertEquals(NamesListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        s.cb.performClick();
        assertFalse(sm.getNNS());
        // The default of true makes this check fail if the key was never written.
        assertFalse(prefs.getBoolean("NotifyNewsSerial", true));

        // opened again, the screen shows the stored values
        NotifySettings again = Robolectric.buildActivity(NotifySettings.class, open).setup().get();
        assertFalse(again.cb.isChecked());
        assertTrue(again.two.isChecked());
        // A new instance built from the same intent must show the stored values, not the defaults.
        assertTrue(again.selection.isEnabled());

        again.one.performClick();
        assertEquals(0, prefs.getInt("notify", -1));
        assertFalse(again.selection.isEnabled());
    }
}
