/*
 * Checks FileParseFactory: the xls parser writes each row of each sheet as one line, with a space
 * after every cell, and a type without a parser gives null.
 */
package kd.bos.gptas.km.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

class FileParseFactoryTest {

	private static String parse(String type, byte[] file) throws IOException {
		// getParser gives null for types without a parser, so only supported types may be passed
		// here.
		return FileParseFactory.getParser(type).getContent(new ByteArrayInputStream(file));
	}

	@Test
	void everySheetAndRowOfXlsIsOneLine() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			Sheet first = wb.createSheet("a");
			Row row = first.createRow(0);
			row.createCell(0).setCellValue("名称");
			row.createCell(1).setCellValue(42);
			wb.createSheet("b").createRow(0).createCell(0).setCellValue("second sheet");
			wb.write(out);
		}
		// The numeric cell 42 prints without a decimal part, and sheet b's row follows sheet a's.
		assertEquals("名称 42 \nsecond sheet \n", parse("xls", out.toByteArray()));
	}

	@Test
	void otherTypesHaveNoParser() {
		assertNull(FileParseFactory.getParser("png"));
	}
}
