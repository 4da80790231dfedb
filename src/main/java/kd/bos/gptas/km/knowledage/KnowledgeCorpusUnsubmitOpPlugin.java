/*
 * Before the operation's transaction, removes each knowledge record's segments from the Milvus
 * vector store and resets its upload fields. The assistant number comes from the "type" operation
 * variable. When no "corpus_libs" record matches it, neither step runs. The ids deleted are the
 * segment row ids, the same ids the submit plugin gives its chunks.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.orm.query.QFilter;

public class KnowledgeCorpusUnsubmitOpPlugin extends AbstractOperationServicePlugIn
{	
	/**
	 * 加载需要额外查询的字段
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) 
	{
		// "failmsg" and "uploadstatus" are loaded so that initField can reset them.
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("failmsg");
		e.getFieldKeys().add("uploadstatus");
		e.getFieldKeys().add("segmententity");
		e.getFieldKeys().add("segmententity.id");
		e.getFieldKeys().add("segmententity.segment_tag");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) 
	{
		DynamicObject[] dyObjs = e.getDataEntities();
		String assistantNum  = (String) getOption().getVariableValue("type");
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("corpus_libs",  new QFilter[] {new QFilter("number","=",assistantNum)});

		Optional<DynamicObject> corpusLib = result.values().stream().findFirst();
		// With no matching assistant, the records are neither removed from the store nor reset.
		if (!corpusLib.isPresent()) {
			return;
		}

		deleteKnowledge(corpusLib.get(), dyObjs);
		initField(dyObjs);
	}

	/**
	 * 删除向量库知识
	 * @param corpusLib
	 * @param dyObjs
	 */
	private void deleteKnowledge(DynamicObject corpusLib, DynamicObject[] dyObjs) {
		String indexMethod = "";
		// An assistant without an "indexmethod" property, or with a blank one, skips deletion, but
		// the upload fields are still reset.
		if (corpusLib.containsProperty("indexmethod")) {
			indexMethod = corpusLib.getString("indexmethod");
		}
		
		if (StringUtils.isNotBlank(indexMethod)) {
			deleteKnlFromMilvus(indexMethod, dyObjs);
		}
	}
	
	/**
	 * 按分段ID(segmententity.id)从Milvus中删除
	 * @param indexMethod
	 * @param dyObjs
	 */
	private void deleteKnlFromMilvus(String indexMethod, DynamicObject[] dyObjs) {
		MilvusDao milvusDao = MilvusDao.create(indexMethod);
		List<Long> idList = new ArrayList<Long>();
		for (DynamicObject dy : dyObjs) {
			DynamicObjectCollection segmentEntities = dy.getDynamicObjectCollection("segmententity");
			for (DynamicObject segmentRow : segmentEntities) {
				idList.add(segmentRow.getLong("id"));
			}
			// Deletes are issued per record, and the list is cleared so the next record does not
			// send these ids again.
			milvusDao.delByIdList(idList);
			idList.clear();
		}
	}
	
	/**
	 * 初始化知识状态
	 * @param dyObjs 知识
	 */
	private void initField(DynamicObject[] dyObjs) {
		// Runs after deletion, so an exception from a delete leaves the upload fields unchanged.
		for (DynamicObject dynamicObject : dyObjs) {
			dynamicObject.set("failmsg", "");
			dynamicObject.set("uploadstatus", "I");
		}
	}
}
