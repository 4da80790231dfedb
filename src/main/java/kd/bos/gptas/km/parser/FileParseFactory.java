/*
 * Maps a file extension, ignoring case, to a new parser instance for pdf, txt, docx, xls or xlsx.
 */
package kd.bos.gptas.km.parser;

public class FileParseFactory {

    public static AbstractParser getParser(String fileType) {
        AbstractParser parser = null;
        String type = fileType.toLowerCase();
        switch (type) {
            case "pdf":
                parser = new PDFParser();
                break;
            case "txt":
                parser = new TextParser();
                break;
            case "docx":
                parser = new WordParser();
                break;
            case "xls":
            case "xlsx":
                parser = new ExcelParser(type);
                break;
            // Any other extension, such as doc, leaves the result null, which callers must check.
            default:
                break;
        }
        return parser;
    }
}
