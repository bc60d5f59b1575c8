/*
 * Checks that Entry_ListViewAdapter fills entry_row with each ItemEntry's amount, shown as text,
 * and its text, using a ListView in a bare Activity.
 */
package com.radaee.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.viewlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Entry_ListViewAdapterTest {

    @Test
    public void showsAmountAndTextOfEachEntry() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(new Entry_ListViewAdapter(activity, R.layout.entry_row,
                new ItemEntry[]{new ItemEntry(3, "Waldtroll Olaf"), new ItemEntry(12, "Steinlaterne Moos")}));

        // Asks for position 1 with no view to reuse, so a fresh row is bound to the second entry;
        // the Integer 12 must read "12".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("12", ((TextView) row.findViewById(R.id.cell_amount)).getText().toString());
        assertEquals("Steinlaterne Moos", ((TextView) row.findViewById(R.id.cell_text)).getText().toString());
    }
}
