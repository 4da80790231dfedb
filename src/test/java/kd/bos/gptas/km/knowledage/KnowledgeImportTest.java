/*
 * Imports knowledge from zip uploads on a library's knowledge list. The first test builds docx,
 * xlsx and pdf files in memory with POI and PDFBox and uploads them through importknl. It checks
 * the listed entries, the knl_corpus rows, their segments and their attachments. The second test
 * uploads Java sources through importcode, where zip folders become nested groups under the
 * focused group. It also checks that other file types and folder names containing a period are
 * refused. Each test starts from focusedGroup, so the import targets one new group.
 */
package kd.bos.gptas.km.knowledage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Console;

/** Importing a zip of local files, and a zip of code, from the knowledge list. */
class KnowledgeImportTest {

	/** A zip file of entries given as name, content (bytes or text; a name ending in / is a folder). */
	static String zip(Object... entries) throws IOException {
		Path file = Files.createTempFile("import", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
			// Entries come in name and content pairs, so i steps by 2; an odd count would fail on
			// entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				byte[] b = entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8);
				ZipEntry e = new ZipEntry((String) entries[i]);
				CRC32 crc = new CRC32();
				crc.update(b);
				// STORED entries need their size and CRC before putNextEntry, so the CRC is
				// computed over the bytes first.
				e.setMethod(ZipEntry.STORED);
				e.setSize(b.length);
				e.setCrc(crc.getValue());
				out.putNextEntry(e);
				out.write(b);
			}
		}
		return file.toString();
	}

	/**
	 * Lets the lambdas below write a document while throwing IOException.
	 */
	interface Doc {
		void write(OutputStream out) throws IOException;
	}

	static byte[] bytes(Doc doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		return out.toByteArray();
	}

	static DynamicObject one(String entity, String field, Object value) {
		// Returns null when no row matches.
		return BusinessDataServiceHelper.loadSingle(entity, null, new QFilter(field, "=", value).toArray());
	}

	/** The knowledge list of a new library, focused on its group. */
	static void focusedGroup(String library, String type, String group) {
		LibraryScreensTest.saveLibrary(library, type, ",。,");
		LibraryScreensTest.knowledgeList(library, group);
		// The tree node is focused by the group's primary key, found by long number, which for a
		// top group equals its number.
		Console.run("op refresh", "tree treeview focus " + one("knl_group", "longnumber", group).getPkValue());
	}

	@Test
	void aZipOfFilesIsListedAndEachFileBecomesKnowledgeWithSegmentsAndAttachment() throws IOException {
		focusedGroup("ki_files", "knowledge_qa", "kif");
		byte[] docx = bytes(out -> {
			try (XWPFDocument d = new XWPFDocument()) {
				d.createParagraph().createRun().setText("报销需要先填写报销单。部门经理审批后付款。");
				d.write(out);
			}
		});
		byte[] xlsx = bytes(out -> {
			try (XSSFWorkbook w = new XSSFWorkbook()) {
				w.createSheet("a").createRow(0).createCell(0).setCellValue("标准版 100");
				w.write(out);
			}
		});
		byte[] pdf = bytes(out -> {
			try (PDDocument d = new PDDocument()) {
				PDPage page = new PDPage();
				d.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					cs.newLineAtOffset(50, 700);
					cs.showText("Run the installer");
					cs.endText();
				}
				d.save(out);
			}
		});
		String out = Console.run("item importknl", "click btnok");
		// With nothing uploaded, OK shows a tip and the click is cancelled.
		assertTrue(out.contains("tip: 未获取到有效文件，请检查上传文件。") && out.contains("click btnok cancelled"), out);
		// Seven entries, but the folder docs/, logo.png and the __MACOSX entry are left out,
		// leaving four listed files.
		out = Console.run("upload btn_upload " + zip("请假.txt", "请假要先申请。审批后生效。", "docs/", "", "docs/报销.docx", docx,
				"docs/价格.xlsx", xlsx, "guide.pdf", pdf, "logo.png", "png", "__MACOSX/._请假.txt", "mac"));
		assertEquals(4, Console.model().getEntryRowCount("entryentity"), out);
		// 39B is the UTF-8 size of the text file: 13 characters at 3 bytes each. The file name
		// drops its extension, and the relative path keeps its folder.
		assertTrue(out.contains("filename=请假") && out.contains("filesize=39B") && out.contains("relativepath=docs/报销.docx"), out);

		out = Console.run("click btnok");
		assertTrue(out.contains("success: 导入成功。") && out.contains("name=价格, group.number=kif"), out);
		DynamicObject knl = one("knl_corpus", "name", "报销");
		// The stored path uses the file name only, without docs/.
		assertEquals("filerserver/gptas/local_knl/报销.docx", knl.getString("filepath"));
		assertTrue(knl.getDynamicObjectCollection("segmententity").get(0).getString("segment_tag").startsWith("报销需要先填写报销单。部门经理审批后付款"));
		// Trimmed, as extracted PDF text may carry surrounding whitespace.
		assertEquals("Run the installer", one("knl_corpus", "name", "guide").getString("inputcontent_tag").trim());
		List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("knl_corpus", knl.getPkValue(), "attachmentpanelap");
		assertEquals("报销.docx", files.get(0).get("name"));
		// The attachment size equals the docx byte count.
		assertEquals((long) docx.length, files.get(0).get("size"));

		// the same file name once more: stored apart from the first
		Console.run("item importknl", "upload btn_upload " + zip("a/请假.txt", "再次请假。"), "click btnok");
		Set<Object> urls = new HashSet<>();
		for (DynamicObject k : QueryServiceHelper.query("knl_corpus", "id", new QFilter("name", "=", "请假").toArray())) {
			urls.add(AttachmentServiceHelper.getAttachments("knl_corpus", k.get("id"), "attachmentpanelap").get(0).get("url"));
		}
		// Two different URLs show the second upload did not overwrite the first attachment.
		assertEquals(2, urls.size());
	}

	@Test
	void aZipOfJavaFilesBecomesGroupsAndVectorisedKnowledgeAndATsFileIsRefused() throws IOException {
		focusedGroup("ki_java", "code_gen_java", "kij");
		String a = "package svc.impl;\n/** 订单 */\npublic class A {\n\t/** 下单 */\n\tpublic long place() {\n\t\treturn 1;\n\t}\n}\n";
		// With createnode true, folders svc and svc/impl become groups kij.svc and kij.svc.impl.
		Console.run("item importcode", "set createnode true",
				"upload attachmentpanelap " + zip("svc/", "", "svc/impl/", "", "svc/impl/A.java", a, "svc/B.java", "public class B {\n}\n"));
		String out = Console.run("click btnok", "op refresh");
		// Success closes the dialog without a returned value; a failure returns a map, as the ts
		// upload shows.
		assertTrue(out.contains("closed") && !out.contains("returned"), out);
		DynamicObject impl = one("knl_group", "longnumber", "kij.svc.impl");
		// The nested group's parent is the group made from its enclosing folder.
		assertEquals(one("knl_group", "longnumber", "kij.svc").getPkValue(), impl.getLong("parent_id"));
		DynamicObject knl = one("knl_corpus", "filepath", "svc/impl/A.java");
		assertEquals(impl.getPkValue(), knl.getLong("group_id"));
		// codedes holds the class declaration as written in the source.
		assertTrue(knl.getString("codedes").contains("public class A"), knl.getString("codedes"));
		assertTrue(knl.getDynamicObjectCollection("segmententity").get(0).getString("segment_tag").contains("public long place()"));
		assertEquals("S", knl.getString("uploadstatus"));

		Console.run("item importcode", "upload attachmentpanelap " + zip("web/x.ts", "export const x = 1;"));
		out = Console.run("click btnok");
		// The refusal returns success false and reports its error on the list.
		assertTrue(out.contains("returned {\"success\":\"false\"") && out.contains("[bos_list] error: 本助手只能引入java文件。"), out);
		assertNull(one("knl_corpus", "filepath", "web/x.ts"));

		// a folder name with a period cannot become a group: the import reports it
		Console.run("item importcode", "set createnode true", "upload attachmentpanelap " + zip("v1.0/", "", "v1.0/C.java", "public class C {\n}\n"));
		out = Console.run("click btnok");
		assertTrue(out.contains("[bos_list] error: 压缩包读取失败") && out.contains("directory can not contains period"), out);
	}
}
