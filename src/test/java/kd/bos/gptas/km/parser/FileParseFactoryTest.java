package kd.bos.gptas.km.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

class FileParseFactoryTest {

	private static String parse(String type, byte[] file) throws IOException {
		return FileParseFactory.getParser(type).getContent(new ByteArrayInputStream(file));
	}

	@Test
	void txtIsReadAsUtf8() throws IOException {
		assertEquals("知识库\nline two", parse("txt", "知识库\nline two".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void docxParagraphsAreExtracted() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("第一段");
			doc.createParagraph().createRun().setText("second paragraph");
			doc.write(out);
		}
		String text = parse("docx", out.toByteArray());
		assertTrue(text.contains("第一段") && text.contains("second paragraph"), text);
	}

	@Test
	void everySheetAndRowOfXlsAndXlsxIsOneLine() throws IOException {
		for (String type : new String[] { "xls", "xlsx" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (Workbook wb = "xls".equals(type) ? new HSSFWorkbook() : new XSSFWorkbook()) {
				Sheet first = wb.createSheet("a");
				Row row = first.createRow(0);
				row.createCell(0).setCellValue("名称");
				row.createCell(1).setCellValue(42);
				wb.createSheet("b").createRow(0).createCell(0).setCellValue("second sheet");
				wb.write(out);
			}
			assertEquals("名称 42 \nsecond sheet \n", parse(type, out.toByteArray()), type);
		}
	}

	@Test
	void otherTypesHaveNoParser() {
		assertNull(FileParseFactory.getParser("png"));
	}
}
