/*
 * Shows a PDF as a list of plain-text rows, one per page, with a substring search over them.
 * onCreate first has Open_Document read every page's text into m_texts, then builds the rows from
 * that list, so row position i always holds page i+1. Search scans the same texts, fills the
 * overlay's list with the hits and, when a hit is tapped, selects that page's row and closes the
 * overlay.
 */
package com.radaee.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.radaee.pdf.Document;
import com.radaee.util.SearchResultItem;
import com.radaee.util.SearchResultListView_Adapter;
import com.radaee.viewlib.R;

import de.ralsaria.trollkarl_katalog.ImprintActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the catalog from the extra "PDFPath" (a file) or "PDFAsset" (an asset name), a row a page,
 * searches its text and leads to the imprint.
 */
public class PDFViewAct extends AppCompatActivity {

    /**
     * Most characters of context kept on each side of a hit; fewer are kept near a page's start or
     * end.
     */
    private static final int FRAME_LENGTH = 20;

    /**
     * Page texts in page order, index 0 being page 1; empty or partial if reading the document
     * throws.
     */
    private List<String> m_texts = new ArrayList<>();
    private ListView m_pages;
    private EditText m_search;
    private SearchResultListOverlay m_overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_view);
        m_pages = findViewById(R.id.pdf_pages);
        m_search = findViewById(R.id.search_text);
        m_overlay = new SearchResultListOverlay(findViewById(R.id.pdf_root), R.layout.search_result_list);

        Open_Document();
        List<String> rows = new ArrayList<>();
        // Each row is the page label, the page number from 1, a line break and the text, e.g. the
        // label plus 2, then page 2's text.
        for (int i = 0; i < m_texts.size(); i++) rows.add(getString(R.string.page) + (i + 1) + "\n" + m_texts.get(i));
        m_pages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A query that is empty after trimming makes Search return without showing
                // anything.
                Search(m_search.getText().toString().trim());
            }
        });

        findViewById(R.id.imprint_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PDFViewAct.this, ImprintActivity.class));
            }
        });
    }

    private void Open_Document() {
        Document doc = new Document();
        try {
            String path = getIntent().getStringExtra("PDFPath");
            if (path != null) doc.Open(path);
            else doc.OpenStream(getAssets().open(getIntent().getStringExtra("PDFAsset")));
            // Runs of whitespace, line breaks included, become one space, so a hit can span lines
            // and its context stays on one line.
            for (int i = 0; i < doc.GetPageCount(); i++) m_texts.add(doc.GetPageText(i).replaceAll("\\s+", " ").trim());
            doc.Close();
        } catch (IOException e) {
            Log.e("PDFViewAct", "Can't open the catalog: " + e);
        }
    }

    // Every case-insensitive hit on every page, shown in the overlay just below the search bar
    private void Search(String query) {
        if (query.length() == 0) return;
        final List<SearchResultItem> items = new ArrayList<>();
        for (int page = 0; page < m_texts.size(); page++) {
            String text = m_texts.get(page);
            // Stops once the query would run past the text; a page shorter than the query yields
            // no hit.
            for (int at = 0; at + query.length() <= text.length(); at++) {
                if (!text.regionMatches(true, at, query, 0, query.length())) continue;
                int end = at + query.length();
                items.add(new SearchResultItem(page + 1, text.substring(Math.max(0, at - FRAME_LENGTH), at), text.substring(at, end), text.substring(end, Math.min(text.length(), end + FRAME_LENGTH))));
                // Resumes just after the hit, so hits never overlap: "aa" in "aaaa" gives two, at
                // 0 and 2.
                at = end - 1;
            }
        }
        if (items.isEmpty()) return;

        ListView list = m_overlay.LoadingOverlayGetView().findViewById(R.id.search_results);
        list.setAdapter(new SearchResultListView_Adapter(this, R.layout.search_result_row, items.toArray(new SearchResultItem[0])));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Pages count from 1 and rows from 0, so a hit on page 3 selects row 2.
                m_pages.setSelection(items.get(position).getPage() - 1);
                m_overlay.LoadingOverlayDismiss();
            }
        });
        m_overlay.LoadingOverlayShow(findViewById(R.id.search_bar).getBottom());
    }
}
