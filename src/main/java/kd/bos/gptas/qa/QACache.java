/*
 * Holds the per-request state of a streamed model answer in the shared distributed cache, so that
 * work split across calls can resume by request id or by task id. A string map stored under the
 * request key carries the taskid, stop and external entries; it is read once in the constructor
 * and written back only by save(). Keyed off the task id are a link back to the request id, a list
 * of pending model output chunks, a list of extracted reference ids and a string of held-back
 * characters. Model output passes through reservedLLMValue, which strips reference markers and
 * keeps their ids until saveRef stores them.
 */
package kd.bos.gptas.qa;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;

public class QACache {
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    private static final int CACHE_TIMEOUT = 3600; //1小时
    /**
     * Local snapshot of the request map; edits stay local until save().
     */
    private final Map<String, String> mapCache;
    private final String reqId;

    public String getReqId() {
        return this.reqId;
    }

    public QACache(String reqId) {
        this.reqId = reqId;
        this.mapCache = cache.getAll(getReqRegionKey(reqId));
    }

    /**
     * Follows the task-id link written by setTaskId and returns null when no request id is linked.
     */
    public static QACache getByTaskId(String taskId) {
        String reqId = cache.get(getRegionKey(taskId));

        if (StringUtils.isNotBlank(reqId)) {
            return new QACache(reqId);
        }
        return null;
    }

    /**
     * External requests keep their state and ids in the cache. Otherwise all five keys for this
     * request and task are deleted.
     */
    public void release() {

        if (isExternal()) {
            //序列化数据
            save();
            saveRef();

        }
        else {
            cache.remove(getRegionKey(getTaskId()));
            cache.remove(getReqRegionKey(reqId));
            cache.remove(getRegionKey(getTaskId()) + ".llmdata");
            cache.remove(getRegionKey(getTaskId()) + ".reserve");
            cache.remove(getRegionKey(getTaskId()) + ".llmreflist");
        }
    }

    public QACache save() {
        cache.put(getReqRegionKey(reqId), mapCache, CACHE_TIMEOUT);
        return this;
    }

    public boolean isStop() {
        // Only the exact string true counts as stopped.
        return mapCache.get("stop") != null && "true".equals(mapCache.get("stop")) ;
    }

    /**
     * Only sets the local flag; other readers see it after save().
     */
    public QACache stop() {
        //关闭大模型请求
        mapCache.put("stop", "true");
        return this;
    }

    private static String getRegionKey(String taskId) {
        return CacheKeyUtil.getAcctId() + ".qacallback." + taskId;
    }

    private static String getReqRegionKey(String reqId) {
        return CacheKeyUtil.getAcctId() + ".qacallback.req." + reqId;
    }

    public String getTaskId() {
        return mapCache.get("taskid");
    }

    /**
     * The task-to-request link is written to the cache at once, but the taskid entry itself
     * persists only on save(). Task-keyed methods read the task id from the local map, so call
     * this first.
     */
    public QACache setTaskId(String taskId) {
        mapCache.put("taskid", taskId);
        cache.put(getRegionKey(taskId), reqId);
        return this;
    }

    /**
     * 从大模型里弹出一个数据
     */
    public String popLLMData() {
        // Removes index 0 only when a value was read, so an empty list yields null and nothing is
        // removed.
        String key = getRegionKey(getTaskId()) + ".llmdata";
        String s = cache.getListObject(key, 0);
        if (s != null) {
            cache.removeListObject(key, 0);
        }

        return s;
    }

    /**
     * 向大模型里压入一个数据
     */
    public void pushLLMData(String value) {
        String key = getRegionKey(getTaskId()) + ".llmdata";
        cache.addList(key, new String[]{value});
    }

    public String getReservedCharacters() {
        return reservedCharacters;
    }

    private String reservedCharacters = "";

    private StringBuilder refIds = new StringBuilder();

    /**
     * 保存最后存留下来的未处理字符串
     */
    public void saveRef() {
        // Pushes the ids gathered so far and then clears the local buffer, so a later call does
        // not append the same ids twice. The held-back characters are stored for 1000 seconds.
        String[] list = toRefList();
        String key = getRegionKey(getTaskId()) + ".llmreflist";
        if (list != null) {
            cache.addList(key, list);
            refIds = new StringBuilder();
        }

        key = getRegionKey(getTaskId()) + ".reserve";
        if (reservedCharacters != null) {
            cache.put(key, reservedCharacters, 1000, TimeUnit.SECONDS);
        }
    }

    /**
     * Turns the comma buffer into ids, e.g. 12,34, becomes [12, 34]; an empty buffer gives null.
     */
    private String[] toRefList() {
        if (refIds.length() > 0) {
            String refIdsString = refIds.toString();
            if (refIdsString.endsWith(",")) {
                refIdsString = refIdsString.substring(0, refIdsString.length() - 1);
            }
            return refIdsString.split(",");
        }
        return null;
    }

    /**
     * Combines ids already saved in the cache, placed first, with ids that are still only in the
     * local buffer.
     */
    public String[] getRef() {
        String[] list = toRefList();
        String key = getRegionKey(getTaskId()) + ".llmreflist";
        String[] redisList = cache.getList(key);

        if (list == null || list.length == 0) {
            return redisList;
        }
        else {
            if (redisList == null || redisList.length == 0) {
                return list;
            }
            else {
                String[] newList = new String[redisList.length + list.length];
                System.arraycopy(redisList, 0, newList, 0, redisList.length);
                System.arraycopy(list, 0, newList, redisList.length, list.length);
                return newList;
            }
        }
    }

    /**
     * 初始化上次为消费完的字符串
     */
    public void initReservedCharacters() {
        String key = getRegionKey(getTaskId()) + ".reserve";
        // May set null when nothing was stored; reservedLLMValue and saveRef both skip a null
        // value.
        reservedCharacters = cache.get(key);
    }

    /**
     * 处理大模型输出结果
     */
    public String reservedLLMValue(String llmValue, boolean isEnd) {
        // Example with isEnd false: the chunk abc########12 ends in an unfinished marker, so
        // ########12 is held back and abc is returned. The next chunk ########def is joined to it,
        // the full marker yields id 12, and def is returned. With isEnd true nothing is held back.
        String newLLMValue = llmValue;
        if (reservedCharacters != null && !"".equals(reservedCharacters)) {
            newLLMValue = reservedCharacters + llmValue;
            reservedCharacters = "";
        }

        newLLMValue = doParseRefId(newLLMValue);

        if (!isEnd) {
            Pattern pattern = Pattern.compile(partiMatch);
            Matcher matcher = pattern.matcher(newLLMValue);
            if (matcher.find()) {
                reservedCharacters = matcher.group(0);
            }
            return matcher.replaceAll("");
        }
        else {
            return newLLMValue;
        }
    }

    /**
     * A complete reference marker: eight #, the id digits, then eight #.
     */
    private static final String allMatch = "#{8}(\\d+?)#{8}";

    /**
     * An unfinished marker at the very end of a chunk: a marker with a short closing run, one with
     * no closing run yet, or up to eight trailing # on their own.
     */
    private static final String partiMatch = "(#{8}\\d+#{1,8}$)|(#{8}\\d+$)|(#{1,8}$)";

    /**
     * Records each id with a trailing comma, then removes every complete marker from the text.
     */
    private String doParseRefId(String llmValue) {
        Pattern pattern = Pattern.compile(allMatch);
        Matcher matcher = pattern.matcher(llmValue);
        while (matcher.find()) {
            String group = matcher.group(1);
            refIds.append(group).append(",");
        }

        return matcher.replaceAll("");
    }

    /**
     * The presence of the key is the flag, so isExternal never depends on its value.
     */
    public QACache setExternal(boolean external) {
        if (external) {
            mapCache.put("external", "true");
        }
        else {
            mapCache.remove("external");
        }
        return this;
    }

    public boolean isExternal() {
        return mapCache.containsKey("external");
    }
}
