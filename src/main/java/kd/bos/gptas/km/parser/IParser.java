/*
 * Contract for turning a file's input stream into its text content.
 */
package kd.bos.gptas.km.parser;

import java.io.IOException;
import java.io.InputStream;

public interface IParser {
    String getContent(InputStream in) throws IOException;
}
