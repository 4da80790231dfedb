/*
 * After the operation's transaction, writes each knowledge record's segment rows as chunks into a
 * Milvus vector store. The assistant number comes from the "type" operation variable set by the
 * form plugin. It selects a "corpus_libs" record, whose index method picks the store and whose id
 * is set as each chunk's repository id. Nothing is written when no assistant matches or when its
 * index method is blank.
 */
package kd.bos.gptas.km.knowledage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.gptas.km.File.FileInfoHandle;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowledgeCorpusSubmitOpPlugin extends AbstractOperationServicePlugIn
{
	private static final Logger log = LoggerFactory.getLogger(KnowledgeCorpusSubmitOpPlugin.class);
	
	/**
	 * 加载需要额外查询的字段
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) 
	{
		// These fields are loaded so the record id, each segment row's id and each segment's text
		// are there when the chunks are built.
		e.getFieldKeys().add("inputcontent_tag");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("id");

		e.getFieldKeys().add("codedes");
		e.getFieldKeys().add("datasource");
		
		e.getFieldKeys().add("segmententity");
		e.getFieldKeys().add("segmententity.id");
		e.getFieldKeys().add("segmententity.segment_tag");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) 
	{
		DynamicObject[] dynamicObjects = e.getDataEntities();
        String assistantNumber = (String) getOption().getVariableValue("type");
        insert2VectorLib(dynamicObjects, assistantNumber);
	}
	
	private void insert2VectorLib(DynamicObject[] dynamicObjects, String assistantNumber) 
	{
		Map<Object, DynamicObject> result =
				BusinessDataReader.loadFromCache("corpus_libs",  new QFilter[] {new QFilter("number","=",assistantNumber)});

		// Only the first matching assistant is used.
		Optional<DynamicObject> optional = result.values().stream().findFirst();
		if (optional.isPresent()) {
			DynamicObject assistantDyObj = optional.get();
			String indexMethod = assistantDyObj.getString("indexmethod");
			if (StringUtils.isNotBlank(indexMethod)) {
				uploadToMilvus(dynamicObjects, indexMethod, assistantNumber, assistantDyObj.getLong("id"));
			}
		}
	}

	/**
	 * 将知识的分段写入Milvus向量库
	 * @param dataEntities 知识
	 * @param indexMethod 索引方式
	 * @param assistantNumber 助手编码
	 * @param assistantId 助手ID
	 */
	private void uploadToMilvus(DynamicObject[] dataEntities, String indexMethod, String assistantNumber, long assistantId) {
		// One DAO serves all records. Each record's chunks are inserted as one batch, and records
		// with no segments are skipped.
		MilvusDao milvusDao = MilvusDao.create(indexMethod);
		// 获取分段
		for (DynamicObject dynamicObject : dataEntities) {
			List<Chunk> chunks= new ArrayList<Chunk>();
			DynamicObjectCollection segmentEntities = dynamicObject.getDynamicObjectCollection("segmententity");
			for (DynamicObject segmentRow : segmentEntities) {
				Chunk chunk = new Chunk();
				// The segment row id becomes the chunk id, which is the id the unsubmit plugin
				// deletes by.
				chunk.setId(segmentRow.getLong("id"));
				chunk.setRepositoryId(assistantId);
				chunk.setKNLId(dynamicObject.getLong("id"));
				chunk.setChunk(segmentRow.getString("segment_tag"));

				chunks.add(chunk); 
			}
			
			if (!chunks.isEmpty()) {
				FileInfoHandle.batchInsertMilvus(milvusDao, assistantNumber, chunks);
			}
		}
	}	
}
