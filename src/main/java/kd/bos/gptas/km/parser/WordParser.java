/*
 * Extracts the plain text of a .docx document with POI's Word extractor.
 */
package kd.bos.gptas.km.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WordParser extends AbstractParser {

    @Override
    public String getContent(InputStream in) throws IOException {
        // The extractor and document are both closed once the text is returned or reading fails.
        try (XWPFDocument document = new XWPFDocument(in);
                POITextExtractor extractor = new XWPFWordExtractor(document)) {
            return extractor.getText();
        }
    }
}
