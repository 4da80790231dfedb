/*
 * Caches one configured RecursiveCharacterTextSplitter per assistant number, built from the
 * matching corpus_libs record, and rebuilds it once the entry is older than the tenant's timeout.
 * getRecursiveCharacterTextSplitter is the only public entry point. It loads on first use via
 * updateCacheMap, and on expiry it clears both maps with deleteCacheMap before loading again. The
 * two maps are kept in step: an update-time entry exists exactly when a splitter entry does.
 */
package kd.bos.gptas.km.splitter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.km.splitter.utils.RecursiveCharacterTextSplitter;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextSplitterProvider {
	private static final Logger log = LoggerFactory.getLogger(TextSplitterProvider.class);

	/**
	 * These two maps are replaced by nothing and read and written only inside the synchronized
	 * getRecursiveCharacterTextSplitter, so concurrent requests neither corrupt them nor see an
	 * entry removed between the check and the read.
	 */
	private volatile static Map<String, Long> assistantUpdateTimeMap = new HashMap<>(); // 保存语料库的最后更新时间
	private volatile static Map<String, RecursiveCharacterTextSplitter> assistantMap = new HashMap<>(); // 保存语料库分段器
	
    /**
     * Fallbacks applied when the record's chunksize or chunkoverlap reads as 0.
     */
    private final static int DEFAULT_CHUNCK_SIZE = 450;
    private final static int DEFAULT_CHUNKOVERLAP = 100;
	
	public static synchronized RecursiveCharacterTextSplitter getRecursiveCharacterTextSplitter(String assitantNum) {
		// Returns null for a blank number or when no single record matches.
		if(StringUtils.isBlank(assitantNum)) {
			return null;
		}
		if(!assistantUpdateTimeMap.containsKey(assitantNum)) { // 初次尝试获取分段器
			if(!updateCacheMap(assitantNum)) { // 无法取到分段配置则返回null
				return null;
			}
		}
		long lastUpdateTime = assistantUpdateTimeMap.get(assitantNum);
		// Timeout in milliseconds from the tenant property corpublib.timeout, default 300000; e.g.
		// a splitter loaded at t is rebuilt on the first call at or after t + 300000.
		int corpusLibTimeOut = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(),"corpublib.timeout", 300000);
		if(System.currentTimeMillis() - lastUpdateTime >= corpusLibTimeOut) { // 分段配置已过期
			// The stale entry is removed before reloading. If the reload finds no single record,
			// the maps stay empty for this number and the get below returns null. The next call
			// then takes the first-load path again.
			deleteCacheMap(assitantNum);
			updateCacheMap(assitantNum);
		} 
        return assistantMap.get(assitantNum);
	}
	
	private static boolean updateCacheMap(String assitantNum) {
	    Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(
	    		"corpus_libs",
	            new QFilter[]{new QFilter("number", "=", assitantNum)});
	    // Exactly one record must match; zero or several leave the cache untouched and report
	    // false.
	    if(result.size() != 1) {
	    	log.error(String.format("编码为%s的助手不存在或者存在多个。", assitantNum));
	    	return false;
	    }
	    RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = new RecursiveCharacterTextSplitter();
	    int chunckSize = 0;
	    int chunckOverLap = 0;
	    String separators = "";
	    boolean keepSeparator = true;
	    Set<Object> fids = result.keySet();
	    Iterator iterator = fids.iterator();
	    // Runs once, since the map holds a single record.
	    while (iterator.hasNext()) {
	    	DynamicObject dynamicObject = result.get(iterator.next());
			chunckSize = dynamicObject.getInt("chunksize");
	        chunckOverLap = dynamicObject.getInt("chunkoverlap");
	        separators = dynamicObject.getString("separators");
	        keepSeparator = dynamicObject.getBoolean("keepseparator");
	    }
	    recursiveCharacterTextSplitter.setChunkSize(chunckSize != 0 ? chunckSize : DEFAULT_CHUNCK_SIZE);
	    recursiveCharacterTextSplitter.setChunkOverlap(chunckOverLap != 0 ? chunckOverLap : DEFAULT_CHUNKOVERLAP);
	    // The separators field is a comma-separated list, e.g. "a,b" gives the two separators "a"
	    // and "b".
	    recursiveCharacterTextSplitter.setSeparators(Arrays.asList(separators.split(",")));
	    recursiveCharacterTextSplitter.setKeepSeparator(keepSeparator);
	    
	    // Stamped after the splitter is configured, so the expiry clock starts at load time.
	    assistantUpdateTimeMap.put(assitantNum, System.currentTimeMillis());
	    assistantMap.put(assitantNum, recursiveCharacterTextSplitter);
	    return true;
	}
	
	private static void deleteCacheMap(String assitantNum) {
		assistantUpdateTimeMap.remove(assitantNum);
	    assistantMap.remove(assitantNum);
	}
}
