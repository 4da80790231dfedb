/*
 * Reads an .xls or .xlsx workbook from a stream into plain text, one output line per row. The type
 * given at construction picks the POI workbook kind. Cell values are joined with spaces and each
 * row ends with a newline, going through the sheets in order.
 */
package kd.bos.gptas.km.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelParser extends AbstractParser {

    /**
     * Only exactly "xls" or "xlsx" selects a workbook; the factory passes the lower-cased
     * extension.
     */
    private String type;

    public ExcelParser(String type) {
        this.type = type;
    }

    @Override
    public String getContent(InputStream in) throws IOException {
        Workbook workbook = null;
        if ("xls".equals(type)) {
            workbook = new HSSFWorkbook(in);
        } else if ("xlsx".equals(type)) {
            workbook = new XSSFWorkbook(in);
        }

        // Any other type returns an empty string without reading the stream.
        if (null == workbook) {
            return "";
        }

        // The workbook is closed once read, on success or on error, releasing its package resources.
        try (Workbook closing = workbook) {
            DataFormatter formatter = new DataFormatter();

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        String cellValue = formatter.formatCellValue(cell);
                        // Each cell, even the last, is followed by a space, so cells "a" and 12
                        // give "a 12 \n".
                        builder.append(cellValue).append(" ");
                    }
                    builder.append("\n");
                }
            }

            return builder.toString();
        }
    }
}
