/*
 * Checks the start of the app: the application object Robolectric creates must be the
 * SessionManager singleton, and launching must land on LoginActivity with its sign-in button
 * showing the expected label.
 */
package tv.fenvanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootsAsAndroidDoes() throws Exception {
        SessionManager app = (SessionManager) RuntimeEnvironment.getApplication();
        // Compared by identity, so getInstance must return the very object Android created, not an
        // equal one.
        assertTrue(SessionManager.getInstance() == app);

        Activity activity = Ui.launch();
        assertEquals(LoginActivity.class, activity.getClass());
        Button login = activity.findViewById(R.id.btsign);
        assertNotNull(login);
        assertEquals("Войти", login.getText().toString());
    }
}
