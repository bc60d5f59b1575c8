/*
 * Stand-in for the PDF engine's document (the real engine is a native renderer that can't be had
 * here). It opens a PDF and gives its page count and each page's text, handing the work to PDFBox.
 * It draws nothing.
 */
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Document {

    private PDDocument m_doc;

    public void Open(String path) throws IOException {
        m_doc = Loader.loadPDF(new File(path));
    }

    /** Reads the whole stream and closes it. */
    public void OpenStream(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            m_doc = Loader.loadPDF(new RandomAccessReadBuffer(in));
        }
    }

    public int GetPageCount() {
        return m_doc.getNumberOfPages();
    }

    /** The text of the page at index (from 0). */
    public String GetPageText(int index) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(index + 1);
        stripper.setEndPage(index + 1);
        return stripper.getText(m_doc);
    }

    public void Close() throws IOException {
        m_doc.close();
    }
}
