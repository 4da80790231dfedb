/*
 * Keeps per-chat-session question-answer state in a shared distributed cache. It holds a list of
 * finished history messages, a single temporary message that collects a streamed answer, an
 * appendable list of retrieved chunk strings, and a replaceable list of the last reference files.
 * Every entry sits under a key built from the account, the user and the chat session id, plus one
 * of the suffix constants, and every write passes the same timeout. A blank session id turns most
 * methods into no-ops that return empty lists, null or this. Answer fragments only merge into
 * history if an input was stored first.
 */
package kd.bos.gptas.qa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.gptas.qa.model.RefFile;
import kd.bos.gptas.qa.model.UserHistoryMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QASessionCache
{
	private static final Logger logger = LoggerFactory.getLogger(QASessionCache.class);
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
			new DistributeCacheHAPolicy(true, true));
	/**
	 * 60*60 = 3600, the timeout passed on every put and list write in this class.
	 */
	private final static int CACHE_TIMEOUT = 60 * 60;
	/**
	 * Final. Together with the user id it scopes every key, so two instances with the same session
	 * id and user read and write the same entries.
	 */
	private final String chatSessionId;
	//userId 为Mock 器，如果设置，则使用Mock 的UserId
	private Long userId=0L;
	
	//缓存.reffile -> List<RefFile> 长度【0，LB】，在每次检索知识库时会自动添加
	public static final String REFFILE = ".reffile";
	//.his -> List<UserHistoryMessage> 长度[0,LB]，
	public static final String HISTORY=".his";
	//临时存放历史消息，长度为0 或 1，后期合并后放入HISTORY
	public static final String HISTORY_TEMP = ".his_temp";
	//最后一次进行专有领域使用的 RefFile
	//不设置最大长度，在从专有领域切换会非专有领域时会清空，在从非专有领域切换到专行领域是会读入到 .reffile 中
	public static final String LAST_REFFILE = ".lastreffile";
	
	public QASessionCache(String chatSessionId)
	{
		this.chatSessionId = chatSessionId;
	}
	
	/**
	 * A nonzero value replaces the request's current user id when keys are built. Zero, the
	 * default, means the request user is used.
	 */
	public void setUserForTest(Long userId)
	{
		this.userId= userId;
	}
	
	/**
	 * Stores a whole exchange. With a non-blank input and answer it goes straight to history and
	 * any pending temporary message is discarded. With a blank answer it becomes the pending
	 * temporary message instead.
	 */
	public QASessionCache putHistoryMessage(String input, String user,
			String assistant)
	{
		UserHistoryMessage userHistoryMessage = new UserHistoryMessage();
		userHistoryMessage.setInput(input);
		userHistoryMessage.setUser(user);
		userHistoryMessage.setAssistant(assistant);

		putHistoryMessage(userHistoryMessage,true);
		return this;
	}
	
	/**
	 * Starts an exchange by saving the input as the pending temporary message, overwriting any
	 * earlier pending one. The answer arrives later through putHistoryMessageAssistant.
	 */
	public QASessionCache putHistoryMessageInput( String input,
			String user)
	{
		UserHistoryMessage userHistoryMessage = new UserHistoryMessage();
		userHistoryMessage.setInput(input);
		userHistoryMessage.setUser(user);
		putHistoryMessage(userHistoryMessage,false);
		return this;
	}
	
	/**
	 * Feeds one piece of a streamed answer. Pieces are joined onto the pending message, and
	 * isEnd=true moves the finished pair into history.
	 */
	public QASessionCache putHistoryMessageAssistant(String assistant,boolean isEnd)
	{
		UserHistoryMessage userHistoryMessage = new UserHistoryMessage();
		userHistoryMessage.setAssistant(assistant);
		putHistoryMessage(userHistoryMessage,isEnd);
		return this;
	}
	
	/**
	 * The input field picks the branch: non-blank input starts or completes an exchange, and blank
	 * input marks an answer fragment for the pending one. Example: input "q" stored, then fragment
	 * "Hel" with isEnd false and "lo" with isEnd true leave one history entry with answer "Hello"
	 * and no temporary entry.
	 */
	private void putHistoryMessage(UserHistoryMessage historyMessage,boolean isEnd)
	{
		if ( StringUtils.isBlank(chatSessionId))
		{
			return;
		}
		
		if(StringUtils.isNotBlank(historyMessage.getInput()))
		{
			if(StringUtils.isNotBlank(historyMessage.getAssistant()))
			{
				String key = this.getKey() + HISTORY_TEMP;
				// Drops the pending entry so a later fragment cannot attach to an exchange that is
				// already in history.
				cache.remove(key);
				
				String[] list = new String[]{SerializationUtils.toJsonString(historyMessage)};
				cache.addList(this.getKey() + HISTORY, list, CACHE_TIMEOUT);
				
			}else
			{
				//上一次消息还没有得到应答
				String key =this.getKey() + HISTORY_TEMP;
				cache.put(key, SerializationUtils.toJsonString(historyMessage), CACHE_TIMEOUT);
			}
		}
		else
		{
			//只有应答内容时，追加到临时消息中
			String key = this.getKey() + HISTORY_TEMP;
			String s = cache.get(key);
			// With no pending input there is nothing to append to, so the fragment is logged and
			// discarded.
			if(StringUtils.isBlank(s))
			{
				logger.error("temp history lost {}",SerializationUtils.toJsonString(historyMessage));
				return;
			}
			
			UserHistoryMessage lastHistory = SerializationUtils.fromJsonString(s, UserHistoryMessage.class);
			// A null earlier answer is treated as empty before the new piece is appended.
			lastHistory.setAssistant((lastHistory.getAssistant()==null?"":lastHistory.getAssistant())+historyMessage.getAssistant());
			historyMessage = lastHistory;
			if(isEnd)
			{
				cache.remove(key);
				String[] list = new String[]{SerializationUtils.toJsonString(historyMessage)};
				cache.addList(this.getKey() + HISTORY, list, CACHE_TIMEOUT);
			}
			else
			{
				// Not finished yet, so the merged message is written back and the next fragment
				// continues from it.
				cache.put(key, SerializationUtils.toJsonString(historyMessage), CACHE_TIMEOUT);
			}
		}
	}
	
	public List<UserHistoryMessage> getHistoryMessage()
	{
		return this.getList(HISTORY, UserHistoryMessage.class); 
	}
	
	
	/**
	 * Reads the string list stored under the session key plus subKey and turns each JSON entry
	 * into claz, keeping the cache order. A blank session id, a missing list or an empty list all
	 * give Collections.emptyList(), which cannot be modified.
	 */
	private <T> List<T> getList(String subKey,Class<T> claz)
	{
		if ( StringUtils.isBlank(chatSessionId))
		{
			return Collections.emptyList();
		}
		String[] listCache = cache.getList(this.getKey()+subKey);
		logger.info("get {} list size {}",claz.getSimpleName(),(listCache==null?"null":listCache.length));
		if( listCache == null || listCache.length == 0)
		{
			return Collections.emptyList();
		}
		List<T> list = new ArrayList<T>(listCache.length);
		for(String s: listCache)
		{
			list.add(SerializationUtils.fromJsonString(s,claz));
		}
		
		return list;
	}
	
	

	public List<RefFile> getLastRefFile()
	{
		
		return this.getList(LAST_REFFILE, RefFile.class);
	}
	
	/**
	 * Returns the stored chunk strings as they are, without deserializing them. The result is null
	 * when the session id is blank, and otherwise whatever the cache returns.
	 */
	public String[] getChunkList()
	{
		if ( StringUtils.isBlank(chatSessionId))
		{
			return null;
		}
		String key = this.getKey() + REFFILE;
		String[] result = cache.getList(this.getKey() + REFFILE);
		logger.info("getChunkList key: {}, size {}",key,result == null ? 0 : result.length);
		return result;
	}
	
	/**
	 * Appends to the existing chunk list rather than replacing it. Null or empty input writes
	 * nothing.
	 */
	public QASessionCache addChunkList(String[] chunkList)
	{
		if ( StringUtils.isBlank(chatSessionId))
		{
			return this;
		}
		
		if(chunkList==null || chunkList.length==0)
		{
			return this;
		}
		String key = this.getKey() + REFFILE;
		logger.info("addChunkList key:{}, size {}",key,chunkList.length);
		cache.addList(this.getKey() + REFFILE, chunkList, CACHE_TIMEOUT);
		return this;
	}
	
	

	/**
	 * Replaces the whole last-reference-file list with the JSON form of each entry. A null or
	 * empty list deletes the key instead.
	 */
	public QASessionCache putLastRefFile(List<RefFile> refFileList)
	{
		if ( StringUtils.isBlank(chatSessionId))
		{
			return this;
		}
		
		String key =this.getKey() + LAST_REFFILE;
		
		if(refFileList==null || refFileList.isEmpty())
		{
			logger.info(" remove lastRefFile size {}",key);
			cache.remove(key);
			return this;
		}
		
		String[] listCache = new String[refFileList.size()];
		int i=0;
		for(RefFile refFile: refFileList)
		{
			listCache[i++]=(SerializationUtils.toJsonString(refFile));
		}
		logger.info("putLastRefFile  key: {}  size {}",key,refFileList.size());
		cache.resetList(key, listCache, CACHE_TIMEOUT);
		return this;
	}
	
	/**
	 * The key joins the account id, "qasessioncache", the user id and the session id with dots,
	 * and callers append a suffix constant. RequestContext.get() is consulted only when userId is
	 * 0.
	 */
	private String getKey()
	{
		return CacheKeyUtil.getAcctId()+".qasessioncache."+( userId==0L?RequestContext.get().getCurrUserId():userId) + "." + chatSessionId;
	}
	
	/**
	 * Removes the temporary, history and chunk-list entries. The LAST_REFFILE entry is not touched
	 * here.
	 */
	public void clear()
	{
		cache.remove( this.getKey()+HISTORY_TEMP);
		cache.remove( this.getKey()+HISTORY);
		cache.remove( this.getKey()+REFFILE);
	}
}
