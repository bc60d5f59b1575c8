/*
 * Robolectric tests for PDFViewAct against the catalog asset: its rows when opened by file and by
 * asset, its search overlay and its imprint button. open builds the activity with one extra and
 * runs it through setup; text reads a TextView's text from a hit row.
 */
package com.radaee.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.radaee.viewlib.R;

import de.ralsaria.trollkarl_katalog.ImprintActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PDFViewActTest {

    private static PDFViewAct open(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFViewAct.class).putExtra(extra, value);
        // setup runs create, start and resume, so the pages are already read and listed when it
        // returns.
        return Robolectric.buildActivity(PDFViewAct.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePagesOfAFileAndOfAnAsset() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "catalog.pdf");
        // The same PDF is copied into the cache folder, so opening it by path and by asset must
        // give identical rows.
        Files.copy(Paths.get("src/main/assets/trollkarl_de.pdf"), file.toPath());
        for (PDFViewAct viewer : new PDFViewAct[]{open("PDFPath", file.getPath()), open("PDFAsset", "trollkarl_de.pdf")}) {
            ListView pages = viewer.findViewById(R.id.pdf_pages);
            assertEquals(3, pages.getAdapter().getCount());
            assertEquals("Seite 2\nWaldtroll Olaf, 25 cm, handbemalt. Steinlaterne Moos, 30 cm.", pages.getAdapter().getItem(1));
        }
    }

    @Test
    public void searchListsHitsOfAllPagesAndLeadsToThem() {
        PDFViewAct viewer = open("PDFAsset", "trollkarl_de.pdf");
        // The search field is still empty here, so the click must not create any popup.
        viewer.findViewById(R.id.search_button).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        ((TextView) viewer.findViewById(R.id.search_text)).setText(" LATERNE ");
        viewer.findViewById(R.id.search_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView hits = popup.getContentView().findViewById(R.id.search_results);
        // One hit per page, "Steinlaterne" on page 2 and one on page 3; the query was trimmed and
        // matched ignoring case, while the hit keeps the page's lower case.
        assertEquals(2, hits.getAdapter().getCount());
        View first = hits.getAdapter().getView(0, null, hits);
        assertEquals("Seite 2", text(first, R.id.cell_page));
        // Exactly 20 characters before the hit; after it only 13 remain before the page ends, so
        // that frame is shorter.
        assertEquals("m, handbemalt. Stein", text(first, R.id.cell_textFramePre));
        assertEquals("laterne", text(first, R.id.cell_textMain));
        assertEquals(" Moos, 30 cm.", text(first, R.id.cell_text_framePost));
        View second = hits.getAdapter().getView(1, null, hits);
        assertEquals("Seite 3", text(second, R.id.cell_page));
        // Only 6 characters precede this hit, so its frame starts at the page's start.
        assertEquals("Garten", text(second, R.id.cell_textFramePre));
        assertEquals(" Fjell, 40 cm. Wicht", text(second, R.id.cell_text_framePost));

        // Tapping the page-3 hit must select row 2 and close the overlay.
        hits.performItemClick(second, 1, 1);
        // Runs work posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ListView pages = viewer.findViewById(R.id.pdf_pages);
        assertEquals(2, pages.getSelectedItemPosition());
        assertFalse(popup.isShowing());
    }

    @Test
    public void imprintButtonOpensTheImprint() {
        PDFViewAct viewer = open("PDFAsset", "trollkarl_de.pdf");
        viewer.findViewById(R.id.imprint_button).performClick();
        assertEquals(ImprintActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }
}
