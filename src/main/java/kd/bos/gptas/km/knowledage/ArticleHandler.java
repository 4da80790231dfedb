/*
 * Imports knowledge articles from a remote knowledge API into the knl_corpus entity and, when an
 * index method is configured, pushes their text segments into a Milvus vector store. importArticle
 * starts one pool task per domain, and each task pages through every product line by calling
 * downloadArticles. Each page goes through saveContentByList and saveToFile, which build corpus
 * records in batches. saveKnowledage persists each batch, and insert2VectorLib indexes it. All
 * tasks share one paramMap that carries the assistant settings, the audit-time window and a
 * "failed" flag. The window end is written to t_corpus_libs only after every domain task has
 * finished without failure.
 */
package kd.bos.gptas.km.knowledage;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.gptas.km.File.FileInfoHandle;
import kd.bos.gptas.km.article.Child;
import kd.bos.gptas.km.article.Classifies;
import kd.bos.gptas.km.article.Content;
import kd.bos.gptas.km.article.SearchResult;
import kd.bos.gptas.km.splitter.ISplitter;
import kd.bos.gptas.km.splitter.TextSplitter;
import kd.bos.gptas.km.splitter.TextSplitterProvider;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleHandler {

    private static final Logger log = LoggerFactory.getLogger(ArticleHandler.class);
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";

    /**
     * Returns right away and does the work in background tasks, so callers get no result or error
     * back; progress appears only in the log and in the final time update. With an empty domain
     * list, no task runs and the stored time is never updated.
     */
    public static void importArticle(List<String> domains, Map<String, Object> paramMap) {

        // paramMap must pass this check before anything is fetched; if it fails, the import is
        // skipped with a warning.
        boolean result = FileInfoHandle.getAssistantInfo(paramMap);
        if (!result) {
            log.warn(ResManager.loadKDString("知识库索引或者问答产品字段为空，请先设置应用助手的知识库索引或者问答产品字段。", "ArticleHandler_3", BOS_DEVPORTAL_GPTAS, new Object[0]));
            return;
        }

        CloudAPIHelper cloudAPIHelper = new CloudAPIHelper();
        String productline = (String) paramMap.get("productline");
        if (StringUtils.isNotBlank(productline)) {
            // The window end is captured once, before any task starts, so every domain and product
            // queries up to the same instant and updateTime later stores exactly that value.
            long current = System.currentTimeMillis();
            paramMap.put("auditedAtEnd", current);
            // productline is a comma-separated list; for example "a,b" makes each domain task page
            // through product "a" and then product "b".
            String[] productArray = productline.split(",");
            // Counts down one per finished domain task, so only the last task to finish can reach
            // updateTime.
            AtomicInteger unfinished = new AtomicInteger(domains.size());
            for (String domain : domains) {
                // All tasks share paramMap and cloudAPIHelper. They only read from paramMap,
                // except where saving writes back into it and a failure marks it.
                ThreadPools.executeOnce("knowledage-import", () -> {
                    for (String product : productArray) {
                        int count = downloadArticles(domain, cloudAPIHelper, paramMap, product);
                        log.info(domain + " 已获取" + count + "篇文章");
                    }
                    // The last task to finish stores the window's end, unless a page failed.
                    if (unfinished.decrementAndGet() == 0 && !paramMap.containsKey("failed")) {
                        updateTime(paramMap);
                    }
                });
            }
        }
    }


    /**
     * Pages through one product of one domain and returns how many items it handled, skipped ones
     * included. The loop ends on a request or save failure (which marks paramMap "failed"), an
     * empty page, the server reporting a lower page than asked for, or the last page.
     */
    private static int downloadArticles(String domain, CloudAPIHelper cloudAPIHelper, Map<String, Object> paramMap, String seriesCode) {
        // 遍历所有文章
        int page = 0;
        int count = 0;
        while (true) {
            // page counts from zero locally while the API is sent page+1, so the first request
            // asks for page 1 with 50 items per page.
            String queryString = "category_code=developer01" + "&series_code=" + seriesCode + "&page=" + (page+1) + "&pageSize=50" +
                    "&domain=" + domain;
            Object updateTime = paramMap.get("updatetime");
            // With no updatetime, the request has no audit-time filter and no needDetail flag.
            // With one, only items audited between updatetime and the captured auditedAtEnd are
            // asked for.
            if (updateTime != null) {
                queryString += "&auditedAtStart=" + (long) updateTime + "&auditedAtEnd=" + (long) paramMap.get("auditedAtEnd") + "&needDetail=true";
            }
            List<Content> contentList = Collections.EMPTY_LIST;
            SearchResult searchResult = null;
            try {
                // The endpoint comes from a per-tenant system property and falls back to the
                // default given here.
                String url = kd.bos.session.SystemPropertyUtils.getProptyByTenant("knowledge.api.url", "https://api.vendor.example/knowledge/productKnowledge");
                // The headers are signed over this exact queryString, so the string must not
                // change between signing and sending.
                Map<String, String> header = cloudAPIHelper.getGetRequestHeader(seriesCode, page, domain, "/knowledge/productKnowledge", queryString);
                String result = HttpClientUtils.get(url + "?" + queryString, header, null);
                searchResult = JSONObject.parseObject(result, SearchResult.class);
                contentList = searchResult.getContent();
            } catch (Exception e) {
                log.error("downloadArticles error {}", e.getMessage());
                paramMap.put("failed", true);
                return count;
            }
            if (contentList.isEmpty()) {
                log.info("获取文章数量为0,结束.");
                return count;
            }
            // This check only logs a warning; paging still goes on past 50 pages.
            if (searchResult.getTotalPages() >= 50) {
                log.warn("取数超过50页,请重新设置过滤条件" + queryString);
            }
            // Stops when the page number the server reports is lower than the local counter, which
            // keeps the loop from fetching the same data over and over.
            if (searchResult.getNumber() < page) {
                log.info("无法获取新的页码.已获取" + page + " 页数据");
                return count;
            }
            try {
                // The running count is added before the isLast check, so the last page's items are
                // counted too.
                count += saveContentByList(contentList, paramMap);
                if (searchResult.isLast()) {
                    log.info("获取结束.已获取" + page + " 页数据");
                    return count;
                }
                page++;
            } catch (Exception e) {
                // A save or index failure ends this product as a request failure does.
                log.error("downloadArticles error {}", e.getMessage());
                paramMap.put("failed", true);
                return count;
            }
        }
    }


    /**
     * Strips characters that are not allowed in file names, plus CR and LF; for example "a/b:c?\n"
     * becomes "abc".
     */
    private static String normalizeFileName(String fileName) {
        return fileName.replaceAll("[/\\\\:*?\"<>|]", "").replace("\r", "").replace("\n", "");
    }


    private static int saveContentByList(List<Content> contentList, Map<String, Object> paramMap) {
        return saveContentByList(contentList, 0, paramMap);
    }

    /**
     * Each item is counted exactly once, whether it is saved, unchanged or skipped. Records built
     * for this page are saved in batches, and each saved batch is indexed right away.
     */
    private static int saveContentByList(List<Content> contentList, int retryCount, Map<String, Object> paramMap) {

        int count = 0;
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (Content content : contentList) {
            // Items without a title are counted but not stored.
            if (content.getTitle() == null) {
                count++;
                continue;
            }
            boolean found = false;

            // Only Knowledge entities whose content type is Article or Answer, with non-null
            // content, are stored. Anything else is logged as ignored.
            if (content.getEntity_type().equals("Knowledge") == true) {
                String knowledgeContentType = content.getKnowledgeContentType();
                if ("Article".equals(knowledgeContentType) || "Answer".equals(knowledgeContentType)) {
                    String articleContent = content.getContent();
                    if (articleContent != null) {
                        // The item is counted even when createKnlInstance declines it because it
                        // is unchanged or duplicated.
                        saveToFile(content, articleContent, paramMap, dynamicObjects);
                        count++;
                        found = true;
                    }
                }
            }
            if (!found) {
                log.warn("文章不对" + content.getId() + content.getTitle() + "是视频，忽略。");
                count++;
            }
        }
        if (count != contentList.size()) {
            log.info("文章数量不对:" + contentList.size() + " " + count);
        }

        // Flushes whatever stays below the batch size of 50. After a full batch, saveKnowledage
        // has already cleared the list, so this step is skipped.
        if (!dynamicObjects.isEmpty()) {
            List<Object> fids = saveKnowledage(dynamicObjects);
            insert2VectorLib(paramMap, fids);
        }
        return count;
    }


    /**
     * Adds the built record to the caller's batch list and saves and indexes the list once it
     * reaches 50. A null record, meaning unchanged or ambiguous, adds nothing.
     */
    private static void saveToFile(Content content, String fileContent, Map<String, Object> paramMap, List<DynamicObject> dynamicObjects) {
        DynamicObject dynamicObject = createKnlInstance(content, fileContent, paramMap);
        if (dynamicObject == null) {
            return;
        }
        dynamicObjects.add(dynamicObject);

        // 分批创建知识
        if (dynamicObjects.size() >= 50) {
            List<Object> fids = saveKnowledage(dynamicObjects);
            insert2VectorLib(paramMap, fids);
        }
    }


    /**
     * 创建一条知识库的k/v存储实例
     */
    private static DynamicObject createKnlInstance(Content content, String textContent, Map<String, Object> paramMap) {
        // 是之前该编码的知识吗？
        long id = content.getId();
        long updateTime = content.getKnowledgeUpdatedAt();
        // The article id is the corpus number. Looking it up tells whether this import creates a
        // new record or updates an existing one.
        Map<Object, DynamicObject> knowledgeResult = BusinessDataReader.loadFromCache(
                "knl_corpus",
                new QFilter[]{new QFilter("number", "=", String.valueOf(id))}
        );

        Optional<DynamicObject> optional = knowledgeResult.values().stream().findFirst();
        if (optional.isPresent()) {
            DynamicObject existCorpus = optional.get();
            long lastUpdateTime = existCorpus.getLong("updatetime");
            // Skips items that are not newer than the stored copy; a stored updatetime of 1000
            // skips an incoming 1000 but accepts 1001.
            if (updateTime <= lastUpdateTime) {
                return null;
            }
        }

        DynamicObject dynamicObject;
        // An existing record is reused so that the save updates it in place instead of inserting a
        // second record with the same number.
        if (knowledgeResult.isEmpty()) {
            dynamicObject = (DynamicObject) EntityMetadataCache.getDataEntityType("knl_corpus").createInstance();
        } else if (knowledgeResult.size() == 1) {
            Optional<DynamicObject> result = knowledgeResult.values().stream().findFirst();
            dynamicObject = result.get();
        } else {
            log.warn("存在多条相同编码的知识");
            return null;
        }

        dynamicObject.set("number", id);
        dynamicObject.set("updatetime", updateTime);
        dynamicObject.set("datasource_id", getDataSourceId(content));
        dynamicObject.set("filepath", String.format("https://portal.vendor.example/knowledge/%d", id));
        dynamicObject.set("name", getFileName(content));
        dynamicObject.set("status", "B");
        dynamicObject.set("enable", "1");
        dynamicObject.set("uploadstatus", "I");
        dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        dynamicObject.set("group_id", getGroup(content, (String) paramMap.get("type")));
        dynamicObject.set("inputcontent_tag", textContent);
        // Segments are rebuilt from the full text every time, replacing any segment rows the
        // record already had.
        DynamicObjectCollection dynamicObjectCollection = getEntryDynamicObjectCollection(textContent, dynamicObject, paramMap);
        dynamicObject.set("segmententity", dynamicObjectCollection);
        return dynamicObject;
    }

    /**
     * Falls back to the article id when there is no title, and then removes characters that are
     * not allowed in file names.
     */
    private static String getFileName(Content content) {
        String fileName = content.getTitle();
        if (fileName == null) {
            fileName = String.valueOf(content.getId());
        }
        return normalizeFileName(fileName);
    }

    /**
     * Article and Answer map to the two QAModel source ids. Any other type returns 0, but
     * saveContentByList lets only those two types reach this method.
     */
    private static long getDataSourceId(Content content) {
        long dataSourceId = 0;
        String knowledgeContentType = content.getKnowledgeContentType();
        if ("Article".equals(knowledgeContentType)) {
            dataSourceId = QAModel.COSMIC_FORUM_ARTICLE;
        } else if ("Answer".equals(knowledgeContentType)) {
            dataSourceId = QAModel.COSMIC_FORUM_QUESTION;
        } else {
            log.info("类型不对");
        }
        return dataSourceId;
    }

    /**
     * Looks up the knl_group row whose longnumber matches the article's classification code and
     * whose type is the assistant number.
     */
    private static Object getGroup(Content content, String assistantNumber) {
        // Used when no group matches.
        Object group = 1865176043442328718L;
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(
                "knl_group",
                new QFilter[]{new QFilter("longnumber", "=", getCode(content.getClassifies())), new QFilter("type", "=", assistantNumber)}
        );
        if (!result.isEmpty()) {
            Set<Object> ids = result.keySet();
            // When several groups match, the last key the map iterates over is the one used.
            for (Object fid : ids) {
                group = fid;
            }
        }
        return group;
    }

    /**
     * Builds a code from the last classification's child: the child's code when its type is
     * domain, then "." and the grandchild's code when its type is module. For example, domain "fi"
     * with module "ar" gives "fi.ar". An empty list or a missing child gives "".
     */
    private static String getCode(List<Classifies> classifies) {
        StringBuilder code = new StringBuilder("");
        if (!classifies.isEmpty()) {
            Classifies lastClassify = classifies.get(classifies.size() - 1);
            Child child = lastClassify.getChild();
            if (child == null) {
                return code.toString();
            }
            if ("domain".equalsIgnoreCase(child.getType())) {
                code.append(child.getCode());
            }

            Child grandChild = child.getChild();
            if (grandChild != null && "module".equalsIgnoreCase(grandChild.getType())) {
                code.append(".").append(grandChild.getCode());
            }
        }
        return code.toString();
    }


    private static DynamicObjectCollection getEntryDynamicObjectCollection(String textContent, DynamicObject dynamicObject, Map<String, Object> paramMap) {
        String corpusLibNumber = (String) paramMap.get("type");

        // The splitter settings are chosen by the corpus library number stored under "type".
        ISplitter splitter = new TextSplitter(TextSplitterProvider.getRecursiveCharacterTextSplitter(corpusLibNumber));
        List<Object> segments = splitter.split(textContent, 0);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // The segment row type is taken from the corpus entity's own "segmententity" entry, so the
        // new rows fit the record they are attached to.
        DynamicObjectType dynamicObjectType = (DynamicObjectType) ((BasedataEntityType) dynamicObject.getDynamicObjectType()).getAllEntities().get("segmententity");
        for (Object seg : segments) {
            DynamicObject segDynamicObj = new DynamicObject(dynamicObjectType);
            segDynamicObj.set("segment_tag", seg);
            segDynamicObj.set("segenable", '1');
            dynamicObjectCollection.add(segDynamicObj);
        }
        return dynamicObjectCollection;
    }

    /**
     * Runs the platform "save" operation on the whole batch and returns only the primary keys that
     * succeeded, so failed records are never indexed.
     */
    private static List<Object> saveKnowledage(List<DynamicObject> dynamicObjects) {
        DynamicObject[] dynamicObjArrays = new DynamicObject[0];
        OperationResult opResult = OperationServiceHelper.executeOperate("save",
                "knl_corpus", dynamicObjects.toArray(dynamicObjArrays), OperateOption.create());
        List<Object> fids = opResult.getSuccessPkIds();
        log.info(String.format("本次操作共%d条数据，成功%d条", dynamicObjects.size(), fids.size()));
        // Clearing the caller's list is what resets the batch in saveToFile and saveContentByList;
        // without it, records would be saved again.
        dynamicObjects.clear();
        return fids;
    }

    /**
     * With a blank indexmethod, records are still saved but no vectors are written.
     */
    private static void insert2VectorLib(Map<String, Object> paramMap, List<Object> fids) {
        String repoIdStr = (String) paramMap.get("indexmethod");
        if (StringUtils.isNotBlank(repoIdStr)) {
            uploadToMilvus(fids, repoIdStr, paramMap);
        }
    }

    private static void uploadToMilvus(List<Object> fids, String indexMethod, Map<String, Object> paramMap) {
        // assistant_id must be present as a Long; unboxing a missing value throws.
        long assistantId = (long) paramMap.get("assistant_id");
        String assistantNum = (String) paramMap.get("type");
        MilvusDao milvusDao = MilvusDao.create(indexMethod);
        // Reloads the saved records by primary key so that the segment rows carry the ids the save
        // assigned; those ids become the chunk ids.
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(
                fids.toArray(),
                EntityMetadataCache.getDataEntityType("knl_corpus")
        );

        Collection<DynamicObject> dataEntities = result.values();
        for (DynamicObject dynamicObject : dataEntities) {

            List<Chunk> chunks = new ArrayList<>();
            DynamicObjectCollection segmentEntities = dynamicObject.getDynamicObjectCollection("segmententity");
            for (DynamicObject segmentRow : segmentEntities) {
                Chunk chunk = new Chunk();
                chunk.setId(segmentRow.getLong("id"));
                chunk.setKNLId(dynamicObject.getLong("id"));
                chunk.setRepositoryId(assistantId);
                chunk.setChunk(segmentRow.getString("segment_tag"));
                chunks.add(chunk);
            }

            // Each corpus record is sent as one batch insert, and records with no segments are
            // skipped.
            if (!chunks.isEmpty()) {
                FileInfoHandle.batchInsertMilvus(milvusDao, assistantNum, chunks);
            }
        }

    }

    /**
     * Writes the captured window end as a timestamp to t_corpus_libs.fupdatetime for the row whose
     * fnumber is the assistant number. Nothing is written if either value is missing.
     */
    private static void updateTime(Map<String, Object> paramMap) {
        Object auditedAtEnd = paramMap.get("auditedAtEnd");
        Object assistantNumber = paramMap.get("type");
        if (auditedAtEnd != null && assistantNumber != null) {
            String sql = "update t_corpus_libs set fupdatetime = ? where fnumber = ?";
            Object[] params = {
                    new SqlParameter("fupdatetime", java.sql.Types.TIMESTAMP, new java.sql.Timestamp((long) auditedAtEnd)),
                    new SqlParameter("fnumber", java.sql.Types.VARCHAR, assistantNumber)
            };

            DB.update(DBRoute.of("sys"), sql, params);
        }

    }


}
