/*
 * Imports zip archives of .java or .ts source as knowledge records: each source file becomes a
 * knl_corpus record split into segments, archive folders can become knl_group records, and the
 * saved segments are pushed to a Milvus vector store. upload and remove keep a JSON array of
 * name-to-URL pairs in the page cache under "urlarr". Pressing OK reads that array and calls
 * install, which handles archives one by one through getDeployFileContent. initialize caches the
 * assistant type number that validate and the splitter choice depend on. Records are saved in
 * batches of up to 50, and each save uploads the segments of the records that saved.
 */
package kd.bos.gptas.km.knowledage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.km.File.FileInfoHandle;
import kd.bos.gptas.km.splitter.ISplitter;
import kd.bos.gptas.km.splitter.JavaCodeSplitter;
import kd.bos.gptas.km.splitter.KingScriptSplitter;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;

public class ImportCodeFormPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so that the localized
     * messages resolve.
     */
    private final static String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    private static final Log log = LogFactory.getLog(ImportCodeFormPlugin.class);

    /**
     * Page cache key for a JSON array whose elements each map one uploaded file name to its
     * temp-file URL, for example [{"a.zip":"<url>"}].
     */
    private static final String URLARR = "urlarr";


    @Override
    public void registerListener(EventObject arg0) {
        // Of the two buttons registered here, click acts only on "btnok".
        addClickListeners("btnok", "btncancel");
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
        // Routes this panel's upload and remove events to the upload and remove methods below.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void initialize() {
        // The "type" custom parameter is a corpus library number. The same value is used later as
        // the assistant number when filtering knl_group records.
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        if(type != null) {
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("corpus_libs", new QFilter[]{new QFilter("number", "=", type)});
            // A lookup by number should match exactly one library. With zero or several matches,
            // nothing is cached, so validate later accepts both .java and .ts files.
            if(result.size() != 1) {
                log.warn("corpus_libs has the same number");
            } else {
                Optional<DynamicObject> optional = result.values().stream().findFirst();
                DynamicObject dynamicObject = optional.get();
                String repoIdStr = dynamicObject.getString("indexmethod");
                // Caches the library's indexmethod value under "repoid" for the lifetime of the
                // page.
                getPageCache().put("repoid", repoIdStr);
                DynamicObject assistantType = dynamicObject.getDynamicObject("type");
                String assistantTypeNum = assistantType.getString("number");
                // validate reads this cached number ("code_gen_java" or "code_gen_kingscript") to
                // decide which file extension is accepted.
                getPageCache().put("assistanttype.number", assistantTypeNum);
            }
        }
    }

    @Override
    public void upload(UploadEvent event) {
        // A null event or null URL list is reported as a file-server configuration problem, and
        // nothing is cached.
        if (event == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportCodeFormPlugin_1", BOS_DEVPORTAL_GPTAS, new Object[0]));
            return;
        }
        Object[] urls = event.getUrls();
        if (urls == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportCodeFormPlugin_1", BOS_DEVPORTAL_GPTAS, new Object[0]));
            return;
        }
        for (int index = 0; index < urls.length; index++) {
            // Each URL entry is a map that carries at least "name" and "url". The name becomes the
            // single key of a one-entry JSON object.
            Map<?,?> urlMsg = (Map<?, ?>) urls[index];
            String urlName = (String) urlMsg.get("name");
            String url = (String) urlMsg.get("url");

            JSONArray jsonArr = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(urlName, url);
            jsonArr.add(jsonObj);

            // Re-reads the cached array for every file, so that files in the same event build on
            // each other's writes.
            JSONArray urlArr = JSONArray.parseArray(this.getPageCache().get(URLARR));
            // When the cache is empty or missing, the array is simply replaced with this
            // one-element array.
            if (urlArr == null || urlArr.isEmpty())  {
                getPageCache().put(URLARR, jsonArr.toJSONString());
            } else {
                // 此循环是防止同名文件覆盖
                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject cachedUrlObj = (JSONObject) urlArr.get(i);
                    if (cachedUrlObj.containsKey(urlName)) {
                        urlArr.remove(cachedUrlObj);
                    }
                }
                // Adds the new pair after removing any cached pair with the same file name, so a
                // re-uploaded file keeps a single entry pointing at its latest URL.
                urlArr.addAll(jsonArr);
                getPageCache().put(URLARR, urlArr.toJSONString());
            }
        }

    }

    @Override
    public void remove(UploadEvent event) {
        // Only the first URL of the event is used. Its file name selects which cached pairs are
        // dropped.
        Map<?, ?> urlMsg = (Map<?, ?>) event.getUrls()[0];
        String urlName = (String) urlMsg.get("name");

        JSONArray urlArr = JSONArray.parseArray(getPageCache().get(URLARR));
        // When nothing is cached there is nothing to drop, and the cache is left unwritten.
        if (urlArr == null || urlArr.isEmpty()) {
            return;
        }
        for (int i = 0; i < urlArr.size(); i++) {
            JSONObject cachedUrl = (JSONObject) urlArr.get(i);
            if (cachedUrl.containsKey(urlName)) {
                urlArr.remove(cachedUrl);
            }
        }
        // Writes the reduced array back so that confirmToInstall sees only the files still
        // attached.
        getPageCache().put(URLARR, urlArr.toJSONString());
    }


    @Override
    public void click(final EventObject evt) {
        final Control control = (Control) evt.getSource();
        // The key is lower-cased before matching, so a key cased as "BTNOK" also starts the
        // import.
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "btnok": {
                confirmToInstall();
            }
        }
    }

    private void confirmToInstall() {
        // The import needs at least one attachment on the panel and no upload still in flight.
        // Otherwise a tip is shown and nothing is read.
        if (hasNoAttachment()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先上传附件。", "ImportCodeFormPlugin_2", BOS_DEVPORTAL_GPTAS, new Object[0]));
            return;
        }
        if (hasAttachmentUploading()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("附件上传中，请稍后再试。", "ImportCodeFormPlugin_3", BOS_DEVPORTAL_GPTAS, new Object[0]));
            return;
        }
        JSONArray urlArr = JSONArray.parseArray(getPageCache().get(URLARR));
        try {
            // install returns null when every archive succeeds, or a JSON object with success
            // "false" and "detail". Either value goes to the parent, and the dialog then closes.
            this.getView().returnDataToParent(install(urlArr));
            this.getView().close();
        } catch (Exception e) {
            // Any failure is rethrown unchecked. The dialog then stays open, because close is
            // never reached.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the panel has no attachments.
     */
    private boolean hasNoAttachment() {
        AttachmentPanel panel = getView().getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        return attachmentData.isEmpty();
    }

    private boolean hasAttachmentUploading() {
        // Upload state is read through the view's IPageCache service, under a key built from
        // "UploadingAtt" plus this page's id.
        IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
        String UPLOADING_ATT_KEY = "UploadingAtt";
        String uploadingAttJson = cache.get(UPLOADING_ATT_KEY + getView().getPageId());
        // A non-blank value under that key is treated as an attachment still being uploaded.
        return StringUtils.isNotBlank(uploadingAttJson);
    }

    /**
     * Imports the archives in upload order. It stops at the first archive whose result is FAIL and
     * returns success "false" together with that failure under "detail". When every archive passes
     * it returns null, and that null is what confirmToInstall passes to the parent.
     */
    public JSONObject install(JSONArray patchUrlArr) {
        final JSONObject result = new JSONObject();
        // Preset so that the only object ever returned already reports failure.
        result.put("success", "false");
        for (Object obj : patchUrlArr) {
            JSONObject patchUrlObj = (JSONObject) obj;
            // upload builds each pair with exactly one key, so the first key is the file name and
            // its value is the temp-file URL.
            String patchName = patchUrlObj.keySet().stream().findFirst().get();
            String patchUrl = patchUrlObj.getString(patchName);
            setInfoLog(String.format(ResManager.loadKDString("开始读取压缩包 %s 的文件内容。", "ImportCodeFormPlugin_0", BOS_DEVPORTAL_GPTAS, new Object[0]),patchName));
            DeployResultInfo patchDeployInfo = getDeployFileContent(patchName, patchUrl);
            // The result code is compared without regard to case against FAIL. Any other result
            // lets the loop go on to the next archive.
            if(StringUtils.equalsIgnoreCase(patchDeployInfo.getResult(), DeployResultEnum.FAIL.getCode())) {
                List<String> deployErrList = new ArrayList<>();
                // The failed DeployResultInfo is serialized to JSON and wrapped in a one-element
                // list under "detail".
                deployErrList.add(SerializationUtils.toJsonString(patchDeployInfo));
                result.put("detail", deployErrList);
                return result;
            }
        }
        return null;
    }

    private DeployResultInfo getDeployFileContent(String patchName, String patchUrl) {
        DeployResultInfo patchDeployInfo = new DeployResultInfo(patchName);
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // First pass: opens the archive only to check that it has at least one entry. An empty
        // archive or an error while opening fails the archive before any record is built.
        try(InputStream inputStream = cache.getInputStream(patchUrl)){
            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                ZipEntry firstEntry = zipInputStream.getNextEntry();
                if(firstEntry == null){
                    String errMsg = ResManager.loadKDString("压缩包有误，不包含任何文件，请检查后重新上传。", "ImportCodeFormPlugin_4", BOS_DEVPORTAL_GPTAS, new Object[0]);
                    patchDeployInfo.addErrorMsg(errMsg);
                    setErrorLog(errMsg);
                    return patchDeployInfo;
                }
            }
        } catch (Exception e) {
            String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            patchDeployInfo.addErrorMsg(errMsg);
            setErrorLog(errMsg);
            return patchDeployInfo;
        }
        // The "createnode" field on the form decides whether directory entries become knl_group
        // records and whether files are placed in those groups.
        final Object createNode = getModel().getValue("createnode");
        List<DynamicObject> codeDynamicObjects = new ArrayList<>();
        // The focus group is the target group picked by the caller. When no "focusnode" parameter
        // is given it is an empty map.
        Map<String, Object> group = getFocusGroupNode();
        // Second pass: the archive is opened again because a ZipInputStream reads forward only and
        // the first pass has already used up its first entry.
        try (InputStream inputStream = cache.getInputStream(patchUrl)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    try {
                        if (!zipEntry.isDirectory()) {
                            String zipEntryFileName = zipEntry.getName();
                            // Turns platform separators into "/", so the later lastIndexOf("/") in
                            // createKnlInstance splits the path the same way on every platform.
                            zipEntryFileName = zipEntryFileName.replace(File.separator, "/");
                            setInfoLog(String.format(ResManager.loadKDString("开始读取压缩包 %1$s 中文件 %2$s 的内容。","ImportCodeFormPlugin_5", BOS_DEVPORTAL_GPTAS, new Object[0]),patchName, zipEntryFileName));
                            // Entries that are neither .ts nor .java are only logged and skipped.
                            if (zipEntryFileName.endsWith(".ts") || zipEntryFileName.endsWith(".java")) {
                                boolean result = this.validate(zipEntryFileName);
                                if (!result) {
                                    String suffix;
                                    if (zipEntryFileName.endsWith(".ts")) {
                                        // The message names the other extension. A .ts file fails
                                        // only when the assistant is the Java type, so "java" is
                                        // the one allowed, and the reverse holds for .java.
                                        suffix = "java";
                                    } else {
                                        suffix = "ts";
                                    }
                                    String errMsg = String.format(ResManager.loadKDString("本助手只能引入%s文件。", "ImportCodeFormPlugin_7", BOS_DEVPORTAL_GPTAS, new Object[0]),suffix);
                                    patchDeployInfo.addErrorMsg(errMsg);
                                    setErrorLog(errMsg);
                                    // A wrong file type stops the whole archive at once. Records
                                    // collected so far are still saved by the finally block.
                                    return patchDeployInfo;
                                } else {
                                    // Reads the current entry's bytes from the shared zip stream.
                                    // That is why the record must be built before getNextEntry
                                    // moves to the next entry.
                                    String content = AppPackageUtil.readFileContent(zipInputStream);
                                    DynamicObject dynamicObject = createKnlInstance(content, zipEntryFileName, group);
                                    codeDynamicObjects.add(dynamicObject);
                                    // saveKnowledage clears the list after each save. Batches
                                    // therefore hold at most 50 records, and the list restarts
                                    // from empty.
                                    if (codeDynamicObjects.size() >= 50) {
                                        saveKnowledage(codeDynamicObjects);
                                    }
                                }
                            }
                        } else if ((Boolean) createNode) {
                            handleGroup(zipEntry, group);
                        }
                    } catch (Exception readError) {
                        String errMsg = String.format(ResManager.loadKDString("压缩包读取失败，详情如下：%s。", "ImportCodeFormPlugin_6", BOS_DEVPORTAL_GPTAS, new Object[0]),ExceptionUtils.getExceptionStackTraceMessage(readError));
                        setErrorLog(errMsg);
                        patchDeployInfo.addErrorMsg(errMsg);
                    }
                }
            }
        } catch (IOException ioException){
            String errMsg = String.format(ResManager.loadKDString("压缩包读取失败，详情如下：%s。", "ImportCodeFormPlugin_6", BOS_DEVPORTAL_GPTAS, new Object[0]),ExceptionUtils.getExceptionStackTraceMessage(ioException));
            setErrorLog(errMsg);
            patchDeployInfo.addErrorMsg(errMsg);
            return patchDeployInfo;
        } finally {
            // Saves whatever is left after the last full batch, on normal exit, on an early return
            // and on an IOException alike.
            if (!codeDynamicObjects.isEmpty()) {
                saveKnowledage(codeDynamicObjects);
            }
        }
        return patchDeployInfo;
    }

    private boolean validate(String zipEntryFileName) {
        // When the cached number is blank or names another type, every .java and .ts file is
        // accepted.
        String assistantTypeNumber = getPageCache().get("assistanttype.number");
        boolean result = true;
        if (StringUtils.isNotBlank(assistantTypeNumber)) {
            switch (assistantTypeNumber) {
                case "code_gen_java" :
                    result = zipEntryFileName.endsWith(".java");
                    break;
                case "code_gen_kingscript" :
                    result = zipEntryFileName.endsWith(".ts");
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private void handleGroup(ZipEntry zipEntry, Map<String, Object> group) {
        String zipEntryDirName = zipEntry.getName();
        // The raw entry name is checked before any conversion, because a period inside a folder
        // name would break the dot-separated long number.
        if (zipEntryDirName.contains(".")) {
            throw new KDException("directory can not contains period.");
        }
        // Worked example: focus longNumber "root" and entry "a/b/" give "root.a.b.". Both kinds of
        // separator are turned into dots.
        zipEntryDirName = (String) group.get("longNumber") + "." + zipEntryDirName.replace(File.separator, ".").replace("/", ".").replace("\\", ".");
        // The limit is measured after the focus prefix and the trailing dot are added. The
        // KDException is caught by the per-entry handler in getDeployFileContent.
        if (zipEntryDirName.length() > 250) {
            throw new KDException("dir length exceeds 250");
        }
        // Drops the trailing dot that comes from the directory entry's closing slash. In the
        // example, dirName is "root.a.b", prefixDir is "root.a" and lastDir is "b".
        String dirName = zipEntryDirName.substring(0, zipEntryDirName.length() - 1);
        String lastDir = dirName;
        String prefixDir = "";
        if (dirName.contains(".")) {
            int index = dirName.lastIndexOf(".");
            prefixDir = dirName.substring(0, index);
            lastDir = dirName.substring(index + 1);
        }
        String assistantNumber = (String) this.getView().getFormShowParameter().getCustomParam("type");
        Map<Object, DynamicObject> groupMap = BusinessDataReader.loadFromCache("knl_group", new QFilter[]{new QFilter("longnumber", "=", dirName), new QFilter("type", "=", assistantNumber)});
        // A group is created only when no knl_group of this assistant already has the same long
        // number. Importing the same archive twice therefore adds no duplicate groups.
        if (groupMap.isEmpty()) {
            createKnlGroup(assistantNumber, dirName, prefixDir, lastDir);
        }
    }

    private OperationResult createKnlGroup(String assistantNumber, String dir, String prefixDir, String number) {
        // The new group takes its short number and its name from the last folder name, and its
        // long number from the full dotted path.
        DynamicObject dynamicObject = (DynamicObject) EntityMetadataCache.getDataEntityType("knl_group").createInstance();
        dynamicObject.set("number", number);
        dynamicObject.set("name", number);
        dynamicObject.set("status", "C");
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("enable", "1");
        dynamicObject.set("longnumber", dir);
        // The parent is looked up by the prefix path. It resolves to 0 when the folder is directly
        // under an unknown or blank prefix.
        dynamicObject.set("parent_id", getCurrentGroupOfParentId(prefixDir, assistantNumber));
        dynamicObject.set("type", assistantNumber);
        // The save operation's result is returned, but handleGroup ignores it.
        return OperationServiceHelper.executeOperate("save", "knl_group", new DynamicObject[]{dynamicObject}, OperateOption.create());
    }

    private long getCurrentGroupOfParentId(String prefixDir, String assistantNumber) {
        long parentId = 0L;
        if (StringUtils.isNotBlank(prefixDir)) {
            // The long number is checked again while looping, so only a record whose long number
            // exactly equals the prefix supplies the parent id. The last such match wins.
            Map<Object, DynamicObject> groupMap = BusinessDataReader.loadFromCache("knl_group", new QFilter[]{new QFilter("longnumber", "=", prefixDir), new QFilter("type", "=", assistantNumber)});
            for (Map.Entry<Object, DynamicObject> entry : groupMap.entrySet()) {
                DynamicObject parentGroup = entry.getValue();
                String parentLongNumber = parentGroup.getString("longnumber");
                if (prefixDir.equals(parentLongNumber)) {
                    parentId = (Long) parentGroup.get("id");
                }
            }
        }
        return parentId;
    }

    private static void setErrorLog(String errorMes) {
        log.error(errorMes);
    }
    private static void setInfoLog(String infoMes) {
        log.info(infoMes);
    }

    /**
     * Builds an unsaved knl_corpus record from one file. Worked example: "src/a/B.java" gives name
     * "B.java" and dir "src.a". When the last slash is at position 0, or there is no slash at
     * all, dir stays empty and the file goes to the focus group.
     */
    private DynamicObject createKnlInstance(String fileContent, String zipEntryFileName, Map<String, Object> group) {
        DynamicObject dynamicObject = (DynamicObject) EntityMetadataCache.getDataEntityType("knl_corpus").createInstance();
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // Every run of twenty '#' characters is removed from the stored content. The segments
        // below are still split from the unmodified fileContent.
        dynamicObject.set("inputcontent_tag", fileContent.replaceAll("####################", ""));
        dynamicObject.set("filepath", zipEntryFileName);
        dynamicObject.set("datasource_id", QAModel.COSMIC_INPUT);
        int index = zipEntryFileName.lastIndexOf("/");
        String fileName = zipEntryFileName.substring(index + 1);
        String dir = "";
        // An index above 0 means a folder prefix exists. Its separators become dots, for example
        // "src/a/B.java" gives dir "src.a".
        if (index > 0) {
            dir = zipEntryFileName.substring(0, index).replace(File.separator, ".").replace("/", ".").replace("\\", ".");
        }
        dynamicObject.set("name", fileName);
        dynamicObject.set("status", "B");
        dynamicObject.set("enable", "1");
        dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        // Resolves the group from the focus node plus dir, falling back to the focus node itself.
        dynamicObject.set("group_id", getCurrentGroup(group, dir, type));
        dynamicObject.set("uploadstatus", "I");
        // The library is read again by number to get the assistant type and the chunk size. 500 is
        // the default when the lookup is not unique or chunksize is 0.
        Map<Object,DynamicObject> result = BusinessDataReader.loadFromCache("corpus_libs", new QFilter[]{new QFilter("number", "=", type)});
        String assistantTypeNum = "";
        int chunkSize = 500;
        if(result.size() != 1) {
            log.warn("corpus_libs has the same number");
        } else {
            Optional<DynamicObject> optional = result.values().stream().findFirst();
            DynamicObject corpusLib = optional.get();
            DynamicObject assistantType = corpusLib.getDynamicObject("type");
            assistantTypeNum = assistantType.getString("number");
            int chunkLen = corpusLib.getInt("chunksize");
            if(chunkLen != 0) {
                chunkSize = chunkLen;
            }
        }
        // The number is built from the assistant type, so "code_gen_java" gives a "jv-" prefix.
        String number = createKnlNumber(assistantTypeNum);
        dynamicObject.set("number", number);
        dynamicObject.set("segmententity",assemblyDynamicObjectCollection(dynamicObject, assistantTypeNum, fileContent,chunkSize));
        return dynamicObject;
    }

    private Object getCurrentGroup(Map<String, Object> focusGroupNode, String dir, String assistantNumber) {
        final Object createNode = getModel().getValue("createnode");
        Object currentGroup = null;
        // Without createnode, every file goes straight to the focus group, whatever its folder.
        if ((Boolean) createNode) {
            String currentLongNumber;
            if (StringUtils.isNotBlank(dir)) {
                currentLongNumber = focusGroupNode.get("longNumber") + "." + dir;
            } else {
                currentLongNumber = (String) focusGroupNode.get("longNumber");
            }
            // Worked example: focus longNumber "root" and dir "src.a" look up the group
            // "root.src.a" of this assistant. The first match supplies its id.
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("knl_group", new QFilter[]{new QFilter("longnumber", "=", currentLongNumber), new QFilter("type", "=", assistantNumber)});
            if (!result.isEmpty()) {
                Optional<DynamicObject> groupDyObj = result.values().stream().findFirst();
                currentGroup = groupDyObj.get().get("id");
            }
        }
        // Used when createnode is off or no matching group was found.
        if (currentGroup == null) {
            currentGroup = focusGroupNode.get("id");
        }
        return currentGroup;
    }

    private DynamicObjectCollection assemblyDynamicObjectCollection(DynamicObject codedynamicObj, String assistantTypeNum, String fileContent, int chunkSize) {
        // The segment row type comes from the record's own "segmententity" entry, so the rows
        // built here fit the record's collection.
        DynamicObjectType dynamicObjectType = (DynamicObjectType) ((BasedataEntityType) codedynamicObj.getDynamicObjectType()).getAllEntities().get("segmententity");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        ISplitter splitter;
        // Only the two code assistant types have a splitter. Any other type logs an error and gets
        // an empty collection, so the record is saved with no segments.
        switch (assistantTypeNum) {
            case "code_gen_java" :
                splitter = new JavaCodeSplitter();
                break;
            case "code_gen_kingscript" :
                splitter = new KingScriptSplitter();
                break;
            default:
                log.error("导入代码使用了文章分块");
                return dynamicObjectCollection;
        }
        List<Object> splittedList = splitter.split(fileContent, chunkSize);
        if(splitter instanceof JavaCodeSplitter) {
            // For the Java splitter, element 0 of the split output is removed and stored as the
            // record's "codedes". Only the remaining elements become segments.
            Object classDes = splittedList.remove(0);
            codedynamicObj.set("codedes", classDes);
        }
        for (Object splitStr : splittedList) {
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("segment_tag", splitStr);
            // Every new segment starts enabled.
            dynamicObject.set("segenable", '1');
            dynamicObjectCollection.add(dynamicObject);
        }
        return dynamicObjectCollection;
    }

    private Map<String, Object> getFocusGroupNode() {
        Object focusNode = this.getView().getFormShowParameter().getCustomParam("focusnode");
        if (focusNode != null) {
            // The focus node arrives as a JSON string. Its "id" and "longNumber" entries are read
            // by getCurrentGroup and handleGroup.
            return (Map<String, Object>) SerializationUtils.fromJsonString((String) focusNode, Map.class);
        }
        return new HashMap<>();
    }

    private String createKnlNumber(String type) {
        StringBuilder number = new StringBuilder();
        if(type.equals("code_gen_java")) {
            number.append("jv-");
        }else if (type.equals("code_gen_kingscript")) {
            number.append("ks-");
        } else {
            number.append("other-");
        }
        // The number is prefix, then the current date as yyyyMMdd, a dash, and a random value from
        // 0 to 9999999 padded to seven digits, so 42 becomes "0000042".
        number.append(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).append("-").append(String.format("%07d", new SecureRandom().nextInt(10000000)));
        return number.toString();
    }

    private void saveKnowledage(List<DynamicObject> dynamicObjects) {
        DynamicObject[] dynamicObjArrays = new DynamicObject[0];
        // Saves the whole batch in one operation. Only the primary keys that saved successfully
        // are passed on to the vector upload.
        OperationResult opResult = OperationServiceHelper.executeOperate("save", "knl_corpus", dynamicObjects.toArray(dynamicObjArrays), OperateOption.create());
        List<Object> fids = opResult.getSuccessPkIds();
        log.info(String.format("本次操作共%d条数据，成功%d条", dynamicObjects.size(), fids.size()));
        // Clearing the caller's list is what resets the 50-record batch in getDeployFileContent
        // and keeps the finally block from saving the same records twice.
        dynamicObjects.clear();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("type", this.getView().getFormShowParameter().getCustomParam("type"));
        paramMap.put("appid", this.getView().getFormShowParameter().getAppId());
        paramMap.put("entityid", "knl_corpus");
        // The map built here holds only type, appid and entityid. insert2VectorLib needs an
        // "indexmethod" entry, so the vector upload runs only when getAssistantInfo leaves one in
        // the map.
        FileInfoHandle.getAssistantInfo(paramMap);
        insert2VectorLib(paramMap, fids);
    }

    private static void insert2VectorLib(Map<String, Object> paramMap, List<Object> fids) {
        String repoIdStr = (String) paramMap.get("indexmethod");
        // A blank index method skips the vector store entirely. The records stay saved either way.
        if(StringUtils.isNotBlank(repoIdStr)) {
            uploadToMilvus(fids, repoIdStr, paramMap);
        }
    }

    private static void uploadToMilvus(List<Object> fids, String indexMethod, Map<String, Object> paramMap) {
        // Unboxed straight from the map, so the map must hold a Long under "assistant_id" by this
        // point.
        long assistantId = (Long) paramMap.get("assistant_id");
        String assistantNum = (String) paramMap.get("type");
        MilvusDao milvusDao = MilvusDao.create(indexMethod);
        // The saved records are reloaded by id so that each segment row carries the id given to it
        // on save. That id becomes the chunk id.
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(fids.toArray(), EntityMetadataCache.getDataEntityType("knl_corpus"));
        Collection<DynamicObject> dataEntities = result.values();
        for(DynamicObject dynamicObject : dataEntities) {
            List<Chunk> chunks = new ArrayList<>();
            DynamicObjectCollection segmentEntities = dynamicObject.getDynamicObjectCollection("segmententity");
            for(DynamicObject segmentRow : segmentEntities) {
                Chunk chunk = new Chunk();
                chunk.setId(segmentRow.getLong("id"));
                chunk.setKNLId(dynamicObject.getLong("id"));
                // Each chunk links its segment row id, its owning corpus record id and the
                // assistant id, the last stored as the repository id.
                chunk.setRepositoryId(assistantId);
                chunk.setChunk(segmentRow.getString("segment_tag"));
                chunks.add(chunk);
            }
            // Records with no segments, such as those from an unsupported assistant type, send
            // nothing to the vector store.
            if(! chunks.isEmpty()) {
                FileInfoHandle.batchInsertMilvus(milvusDao, assistantNum, chunks);
            }
        }
    }
}
