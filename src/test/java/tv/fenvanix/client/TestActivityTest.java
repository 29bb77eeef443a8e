package tv.fenvanix.client;

import static org.junit.Assert.assertTrue;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The session test screen (no code starts it): the token the home page holds for the stored cookies. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void showsSessionToken() throws Exception {
        Ui.logIn("alisa@example.org", "harbor-17");
        TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        Ui.await(() -> a.tx.getText().length() > 0);
        String home = Jsoup.connect("https://www.fenvanix.tv/").cookies(SessionManager.getInstance().getCookies()).get().html();
        assertTrue(home, home.contains("UserData.session = '" + a.tx.getText() + "';"));
    }
}
