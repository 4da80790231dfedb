/*
 * Imports knowledge entries from an uploaded zip archive, in two passes over the same temporary
 * file. On upload, afterUpload lists the archive's usable entries into the "entryentity" grid,
 * giving each a new id, and caches the temp-file url in the page cache. The OK button is checked
 * in beforeClick, and click only shows a loading mask and asks the client for a callback.
 * clientCallBack then reads the archive again, matching entries to grid rows by their path. For
 * each matched entry it parses the text, stores the file and an attachment record, then builds and
 * submits one knl_corpus object per row with split text segments. The grid rows and the cached url
 * are the state shared between these steps.
 */
package kd.bos.gptas.km.knowledage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.km.parser.AbstractParser;
import kd.bos.gptas.km.parser.FileParseFactory;
import kd.bos.gptas.km.splitter.TextSplitter;
import kd.bos.gptas.km.splitter.TextSplitterProvider;
import kd.bos.gptas.km.splitter.utils.RecursiveCharacterTextSplitter;
import kd.bos.id.ID;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportKnowledgeFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Logger log = LoggerFactory.getLogger(ImportKnowledgeFormPlugin.class);

    private static final String SYSTEM_TYPE = "bos-devportal-gptas";
    private static final String ENTITY_KNL = "knl_corpus";
    private static final String BTN_OK = "btnok";
    /**
     * Page-cache key for the temp-file url of the uploaded zip; afterUpload writes it, and
     * beforeClick and batchUploadKnlFiles read it.
     */
    private static final String CACHE_FILE_URL = "fileUrl";
    /**
     * 库本地文件上传路径
     */
    private static final String URL_LOCAL_KNL = "filerserver/gptas/local_knl/";
    /**
     * 上传文件回调ID
     */
    private static final String CALLBACK_UPLOAD = "callBackUpload";
    /**
     * 可上传的文件类型
     */
    static List<String> fileTypeList = Arrays.asList("pdf", "txt", "docx", "xls", "xlsx");

    /**
     * Binds both the click listener for btnok and this plugin as upload listener of btn_upload, so
     * afterUpload is called for files sent through that control.
     */
    @Override
    public void registerListener(EventObject e) {

        // 注册按钮事件
        addClickListeners(BTN_OK);

        // 注册上传控件事件
        Button btnUpload = this.getControl("btn_upload");
        btnUpload.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {

        this.getModel().setValue("uploadtips", ResManager.loadKDString("支持上传zip文件，支持读取pdf、txt、docx、xls、xlsx文件类型",
                "ImprotKnowleddgeFormPlugin_9", SYSTEM_TYPE));
    }

    /**
     * Cancelling here stops click from running, so no loading mask or callback starts. An import
     * needs both at least one grid row and a cached url.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {

        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            String key = button.getKey();
            if (BTN_OK.equals(key)) {

                // 判断是否上传了文件
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                String url = this.getPageCache().get(CACHE_FILE_URL);
                if (entryEntity.isEmpty() || StringUtils.isBlank(url)) {

                    this.getView().showTipNotification(
                            ResManager.loadKDString("未获取到有效文件，请检查上传文件。", "ImprotKnowleddgeFormPlugin_2", SYSTEM_TYPE));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * The import itself runs later in clientCallBack, when the client answers CALLBACK_UPLOAD
     * after the loading mask has been sent.
     */
    @Override
    public void click(EventObject evt) {

        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            String key = button.getKey();
            if (BTN_OK.equals(key)) {

                this.getView().showLoading(new LocaleString(
                        ResManager.loadKDString("正在上传，请稍后。", "ImprotKnowleddgeFormPlugin_0", SYSTEM_TYPE)));
                this.getView().addClientCallBack(CALLBACK_UPLOAD);
            }
        }
    }

    /**
     * Each upload rebuilds the grid from the archive. The url is cached even when no usable file
     * was found, and beforeClick still rejects that case because the grid is empty.
     */
    @Override
    public void afterUpload(UploadEvent evt) {

        if (evt == null) {

            this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。",
                    "ImprotKnowleddgeFormPlugin_1", SYSTEM_TYPE));
            return;
        }
        Object[] urls = evt.getUrls();
        if (urls == null) {

            this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。",
                    "ImprotKnowleddgeFormPlugin_1", SYSTEM_TYPE));
            return;
        }

        // Only the first uploaded url is used.
        String url = urls[0].toString();
        this.batchFillFileInfoEntry(url);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未获取到有效文件，请检查上传文件。", "ImprotKnowleddgeFormPlugin_2", SYSTEM_TYPE));
        }
        // Reached only when listing succeeded; a KDBizException from batchFillFileInfoEntry leaves
        // the previously cached url in place.
        this.getPageCache().put(CACHE_FILE_URL, url);

    }

    @Override
    public void clientCallBack(ClientCallBackEvent evt) {

        String callBackId = evt.getName();
        if (CALLBACK_UPLOAD.equals(callBackId)) {

            // This call must come first: it fills content_tag on each row, and batchCreateKnlObjs
            // reads that value. On failure it throws after hiding the mask.
            this.batchUploadKnlFiles();
            boolean success = this.batchCreateKnlObjs();
            // On a failed create the dialog stays open, so the message shown by batchCreateKnlObjs
            // stays visible.
            if (!success) {
                this.getView().hideLoading();
                return;
            }

            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            // The parent view is taken without plugins. Its notification and refresh are queued on
            // it, and sendFormAction delivers them to the client with this response.
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);

            parentView.showSuccessNotification(
                    ResManager.loadKDString("导入成功。", "ImprotKnowleddgeFormPlugin_5", SYSTEM_TYPE));

            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);

            this.getView().hideLoading();
            this.getView().close();

        }
    }

    /**
     * 批量填充上传文件信息
     */
    private void batchFillFileInfoEntry(String url) {

        // Existing rows are dropped so a new upload replaces the list. The archive is read as a
        // stream, entry by entry.
        this.getModel().deleteEntryData("entryentity");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = cache.getInputStream(url);
                ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream)) {

            ZipArchiveEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }

                String relativePath = zipEntry.getName();
                // Skips macOS resource-fork entries stored under __MACOSX.
                if (relativePath.startsWith("__MACOSX")) {
                    continue;
                }

                // Both separators are normalised so the folder part can be stripped on any
                // platform. relativePath keeps the raw entry name, because batchUploadKnlFiles
                // matches entries on that name.
                String fileName = zipEntry.getName().replace("/", File.separator).replace("\\", File.separator);
                int suffixIndex = fileName.lastIndexOf(".");
                if (suffixIndex < 0) {
                    continue;
                }
                // For "docs/Guide.v2.pdf" the type is "pdf", fileName becomes "Guide.v2.pdf" and
                // the filename column gets "Guide.v2". The type check against fileTypeList is
                // case-sensitive, so "PDF" is skipped.
                String fileType = fileName.substring(suffixIndex + 1);
                if (!fileTypeList.contains(fileType)) {
                    continue;
                }
                if (fileName.contains(File.separator)) {
                    fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                }

                // The id is fixed here because it later keys the storage folder, the attachment
                // record and the submitted knl_corpus object.
                long knlId = ID.genLongId();
                int entryIndex = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("knlid", knlId, entryIndex);
                this.getModel().setValue("relativepath", relativePath, entryIndex);
                this.getModel().setValue("filename", fileName.substring(0, fileName.lastIndexOf(".")), entryIndex);
                this.getModel().setValue("filetype", fileType, entryIndex);
                // A streamed entry's size is unknown (-1) until its data is read.
                long size = zipEntry.getSize() < 0 ? IOUtils.skip(zipInputStream, Long.MAX_VALUE) : zipEntry.getSize();
                this.getModel().setValue("filesize", this.getFileSizeFormat(size), entryIndex);
                this.getModel().setValue("uploaddate", new Date(), entryIndex);

            }
        }
        catch (IOException e) {
            log.error("get file info failed:", e);
            // Rows added before the failure stay in the grid.
            throw new KDBizException(ResManager.loadKDString("获取文件信息失败，请检查压缩包文件。", "ImprotKnowleddgeFormPlugin_8", SYSTEM_TYPE));
        }
    }

    /**
     * 批量上传知识库文件
     */
    private void batchUploadKnlFiles() {

        // This pass does no filtering of its own: entries that the listing pass skipped have no
        // row, so they are missing from pathIndexMap and are ignored.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            return;
        }

        // Maps each raw entry name to a zero-based row index; seq is one-based, so seq 3 gives
        // index 2.
        Map<String, Integer> pathIndexMap = entryEntity.stream()
                .collect(Collectors.toMap(v -> v.getString("relativepath"), v -> v.getInt("seq") - 1));

        String url = this.getPageCache().get(CACHE_FILE_URL);
        if (StringUtils.isBlank(url)) {
            return;
        }

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        try (InputStream inputStream = cache.getInputStream(url);
                ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream)) {

            ZipArchiveEntry zipEntry;
            List<FileItem> fileItems = new ArrayList<>(10);
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String relativePath = zipEntry.getName();
                if (!pathIndexMap.containsKey(relativePath)) {
                    continue;
                }

                int entryIndex = pathIndexMap.get(relativePath);

                // Reads the rest of the current entry into memory. The same bytes can then be
                // parsed and rewound for upload, which a zip stream cannot do.
                InputStream in = copyInputStream(zipInputStream);

                Long knlId = (Long)this.getModel().getValue("knlid", entryIndex);
                String fileType = (String)this.getModel().getValue("filetype", entryIndex);
                String fileName = this.getModel().getValue("filename", entryIndex) + "." + fileType;
                String content = this.parseFileContent(fileType, in);
                // ByteArrayInputStream.reset returns to position 0, because no mark was set.
                // Without it the file service would receive an empty stream after parsing consumed
                // it.
                in.reset();
                // Each knowledge keeps its file in its own folder, so equal file names do not meet.
                FileItem fileItem = new FileItem(fileName, this.getKnlFileUploadPrefix() + knlId + "/" + fileName, in);
                fileItems.add(fileItem);
                this.getModel().setValue("content_tag", content, entryIndex);
                // The attachment record is saved before the batch upload below. After the reset,
                // available() on the byte array stream is the full entry length.
                this.saveAttachmentInfo(fileName, knlId, fileItem.getPath(), zipEntry.getSize() < 0 ? in.available() : zipEntry.getSize());
            }

            // All files go to the file service in one call, after every entry has been read.
            fileService.upload(fileItems.toArray(new FileItem[0]));
        }
        catch (IOException e) {
            log.error("import error:", e);
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("上传文件存在问题，请重试。", "ImprotKnowleddgeFormPlugin_3", SYSTEM_TYPE));
        }
        catch (IllegalArgumentException ex) {
            log.error("parse file error:", ex);
            this.getView().hideLoading();
            throw new KDBizException(
                    ResManager.loadKDString("文件解析存在问题，请检查文件格式。", "ImprotKnowleddgeFormPlugin_13", SYSTEM_TYPE));
        }

    }

    /**
     * Builds one knl_corpus object per grid row and submits them together. Returns true only when
     * the whole submit succeeds; it returns false after telling the user when the grid is empty or
     * any object fails.
     */
    private boolean batchCreateKnlObjs() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {

            this.getView().showTipNotification(
                    ResManager.loadKDString("上传文件为空，请先上传文件。", "ImprotKnowleddgeFormPlugin_4", SYSTEM_TYPE));

            return false;
        }

        List<DynamicObject> knlObjList = new ArrayList<>(entryEntity.size());
        // group and libNumber come from the opener's custom parameters. Long.valueOf(group) below
        // throws NumberFormatException when group is null or not numeric.
        String group = (String)this.getView().getFormShowParameter().getCustomParam("group");
        String libNumber = (String)this.getView().getFormShowParameter().getCustomParam("libNumber");
        // Splitter settings are looked up per library number, so every row in one import is split
        // the same way.
        RecursiveCharacterTextSplitter recursiveCharacterTextSplitter =
                TextSplitterProvider.getRecursiveCharacterTextSplitter(libNumber);
        TextSplitter textSplitter = new TextSplitter(recursiveCharacterTextSplitter);

        Map<Long, String> knlIdNameMap = new HashMap<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {

            DynamicObject knlObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_KNL);

            Long knlId = (Long)this.getModel().getValue("knlid", i);
            String knlName = (String)this.getModel().getValue("filename", i);
            String fileType = (String)this.getModel().getValue("filetype", i);
            // The stored path is built from URL_LOCAL_KNL and the file name, not from the
            // file-service path used in batchUploadKnlFiles.
            String filePath = URL_LOCAL_KNL + knlName + "." + fileType;

            knlObj.set("id", knlId);
            knlObj.set("name", knlName);
            // The number stays unique because it embeds the generated id, e.g. "local_123".
            knlObj.set("number", "local_" + knlId);
            knlObj.set("group_id", Long.valueOf(group));
            knlObj.set("datasource_id", 1004);
            knlObj.set("filepath", filePath);
            knlObj.set("status", "B");

            String content = (String)this.getModel().getValue("content_tag", i);
            if (StringUtils.isNotBlank(content)) {
                knlObj.set("inputcontent_tag", content);
            }

            // Each returned segment becomes one row of the object's segmententity collection.
            List<Object> segments = textSplitter.split(content, 0);
            this.batchCreateChunkRows(segments, knlObj);
            knlObjList.add(knlObj);
            knlIdNameMap.put(knlId, knlName);
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("type", libNumber);
        // The "type" variable carries the library number to the submit operation.
        OperationResult result = OperationServiceHelper.executeOperate("submit", ENTITY_KNL,
                knlObjList.toArray(new DynamicObject[0]), option);
        if (result.isSuccess()) {
            return true;
        }

        // The title tells whether any object succeeded, i.e. a total or a partial failure.
        String failedMessageTitle = "";
        List<Object> successPkIds = result.getSuccessPkIds();
        if (successPkIds.isEmpty()) {
            failedMessageTitle =
                    ResManager.loadKDString("导入失败", "ImprotKnowleddgeFormPlugin_6", SYSTEM_TYPE);
        }
        else {
            failedMessageTitle =
                    ResManager.loadKDString("部分知识导入失败", "ImprotKnowleddgeFormPlugin_7", SYSTEM_TYPE);
        }

        List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
        StringBuilder builder = new StringBuilder();
        for (OperateErrorInfo errorInfo : errorInfos) {

            // Only errors whose primary key matches an id submitted here are listed, each as the
            // knowledge name followed by the message, one per line.
            Long pkValue = (Long)errorInfo.getPkValue();
            if (knlIdNameMap.containsKey(pkValue)) {
                builder.append(knlIdNameMap.get(pkValue)).append(errorInfo.getMessage()).append("\n");
            }
        }

        this.getView().showMessage(failedMessageTitle, builder.toString(), MessageTypes.Default);

        return false;
    }

    /**
     * Adds a segmententity row per segment with its text and segenable set to the char '1'. An
     * empty list leaves the collection unchanged.
     */
    private void batchCreateChunkRows(List<Object> segments, DynamicObject knl) {

        if (segments.isEmpty()) {
            return;
        }

        DynamicObjectCollection segmentEntities = knl.getDynamicObjectCollection("segmententity");
        for (Object seg : segments) {

            DynamicObject segObj = segmentEntities.addNew();
            segObj.set("segment_tag", seg);
            segObj.set("segenable", '1');
        }
    }

    /**
     * For a zip stream, read returns -1 at the end of the current entry, so this copies exactly
     * one entry. An IOException is rethrown unchecked.
     */
    private InputStream copyInputStream(InputStream in) {

        byte[] buffer = new byte[1024];
        int len;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            while ((len = in.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }

            baos.flush();

            return new ByteArrayInputStream(baos.toByteArray());

        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * A blank type gives an empty string. Otherwise the parser chosen by type reads the whole
     * stream.
     */
    private String parseFileContent(String fileType, InputStream in) throws IOException {

        if (StringUtils.isBlank(fileType)) {
            return "";
        }

        AbstractParser parser = FileParseFactory.getParser(fileType);
        return parser.getContent(in);
    }

    /**
     * Registers one attachment record in the attachmentpanelap panel of the knl_corpus object with
     * the given pk. Its url is the file-service path, and lastModified is the current time in
     * milliseconds.
     */
    private void saveAttachmentInfo(String fileName, Object knlPkId, String filePath, long size) {

        Map<String, Object> attachmentMap = new HashMap<>();
        attachmentMap.put("name", fileName);
        attachmentMap.put("entityNum", ENTITY_KNL);
        attachmentMap.put("billPkId", knlPkId);
        attachmentMap.put("size", size);
        attachmentMap.put("status", "success");
        attachmentMap.put("lastModified", new Date().getTime());
        attachmentMap.put("url", filePath);

        AttachmentServiceHelper.upload(ENTITY_KNL, knlPkId, "attachmentpanelap", Collections.singletonList(attachmentMap));
    }

    /**
     * Uses 1024-based units with one decimal, e.g. 500 gives "500B", 1536 gives "1.5KB" and
     * 3145728 gives "3.0MB".
     */
    private String getFileSizeFormat(Long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        }
        else {
            if (size < 1024 * 1024) {
                return df.format((double)size / 1024) + "KB";
            }
            else {
                return df.format((double)size / (1024 * 1024)) + "MB";
            }
        }
    }

    /**
     * 获取知识库文件上传路径前缀
     */
    private String getKnlFileUploadPrefix() {

        // Normalises the root to a leading slash and no trailing slash: "data/" becomes "/data",
        // and the default "/" becomes "". The prefix then always starts with one slash.
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }

        // Fails with a KDBizException when the request context, tenant id or account id is
        // missing, before any path is returned.
        RequestContext rc = RequestContext.get();
        if (null == rc) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：获取上下文失败。", "ImprotKnowleddgeFormPlugin_10", SYSTEM_TYPE));
        }

        String tenantId = rc.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：未获取到租户ID。", "ImprotKnowleddgeFormPlugin_11", SYSTEM_TYPE));
        }
        String accountId = rc.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：未获取到数据中心ID。", "ImprotKnowleddgeFormPlugin_12", SYSTEM_TYPE));
        }
        // Files are grouped by the server-local day in yyyyMMdd form, so uploads on different days
        // land in different folders.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());

        return rootPath + String.format("/%s/%s/%s/", tenantId, accountId, formatDate);
    }
}
