/*
 * Reads the whole stream as UTF-8 text and returns it unchanged.
 */
package kd.bos.gptas.km.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class TextParser extends AbstractParser {

    @Override
    public String getContent(InputStream in) throws IOException {
        // Bytes that aren't valid UTF-8 are decoded as replacement characters.
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
