/*
 * Tests ImprintActivity's two contact sets and the intents its views start. tap clicks a view and
 * takes the intent it started; assertContactsOfShownSet checks the shown set's labels, its dial
 * URI and its mail, which comes wrapped in a chooser, against string resources.
 */
package de.ralsaria.trollkarl_katalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImprintActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets a freshly set-up activity.
     */
    private final ImprintActivity imprint = Robolectric.setupActivity(ImprintActivity.class);

    private Intent tap(int id) {
        imprint.findViewById(id).performClick();
        // Removes the intent from the recorded queue, so each tap sees only its own start.
        return shadowOf(imprint).getNextStartedActivity();
    }

    private void assertContactsOfShownSet(int button, int name, int phone, int email) {
        assertEquals(imprint.getString(button), ((TextView) imprint.findViewById(R.id.bt_imprint_button)).getText().toString());
        assertEquals(imprint.getString(name), ((TextView) imprint.findViewById(R.id.tv_imprint_name)).getText().toString());
        assertEquals("tel:" + imprint.getString(phone), tap(R.id.tv_imprint_phonenumber).getData().toString());
        Intent mail = tap(R.id.tv_imprint_emailadress).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromParts("mailto", imprint.getString(email), null), mail.getData());
        assertEquals(imprint.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void toggleSwapsTheContactSets() {
        imprint.findViewById(R.id.bt_imprint_button).performClick();
        assertContactsOfShownSet(R.string.i_button_a, R.string.i_name_a, R.string.i_phonenumber_a, R.string.i_emailadress_a);
        // A second click must swap from set a to set d.
        imprint.findViewById(R.id.bt_imprint_button).performClick();
        assertContactsOfShownSet(R.string.i_button_d, R.string.i_name_d, R.string.i_phonenumber_d, R.string.i_emailadress_d);
    }

    @Test
    public void websiteOpensTheBrowserAndCloseEnds() {
        Intent web = tap(R.id.tv_imprint_website);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.catalog-vendor.example", web.getData().toString());
        // Its intent is ignored; only the finishing state is checked.
        tap(R.id.bt_imprint_close);
        assertTrue(imprint.isFinishing());
    }
}
