package kd.bos.gptas.km.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFParser extends AbstractParser {

    @Override
    public String getContent(InputStream in) throws IOException {
        // The loaded document is closed once its text is read, releasing its scratch buffers.
        try (PDDocument document = PDDocument.load(in)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting by position keeps text in reading order when the stream order differs from the
            // page layout.
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        }
    }

}
