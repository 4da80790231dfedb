package standin.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Seed;

/** The platform's data layer stand-in, as the project's queries and given SQL use it. */
class DataLayerTest {

	private static List<String> numbers(QFilter... filters) {
		List<String> list = new ArrayList<>();
		for (DynamicObject o : BusinessDataServiceHelper.load("knl_corpus", "number", filters)) {
			list.add(o.getString("number"));
		}
		return list;
	}

	@Test
	void filtersGoThroughBasedataAndEntriesAndCompareByTheColumnsType() {
		long g1 = Seed.id("knl_group", "{number:'dl_g1', type:'dl_lib'}");
		long g2 = Seed.id("knl_group", "{number:'dl_g2', type:'dl_other'}");
		DynamicObject k1 = Seed.save("knl_corpus", "{number:'dl_k1', group_id:" + g1 + ", enable:'1', segmententity:[{segment_tag:'a'}, {segment_tag:'b'}]}");
		Seed.save("knl_corpus", "{number:'dl_k2', group_id:" + g2 + ", enable:'0', segmententity:[{segment_tag:'c'}]}");
		Object seg = k1.getDynamicObjectCollection("segmententity").get(1).getPkValue();

		assertEquals(Arrays.asList("dl_k1"), numbers(new QFilter("group.type", "=", "dl_lib")));
		assertEquals(Arrays.asList("dl_k1"), numbers(new QFilter("segmententity.id", "in", new Object[] { seg })));
		assertEquals(Arrays.asList("dl_k1", "dl_k2"), numbers(new QFilter("number", "in", Arrays.asList("dl_k1", "dl_k2"))));
		assertEquals(Arrays.asList("dl_k1"), numbers(new QFilter("number", "like", "dl_%"), new QFilter("enable", "=", true)));
		assertEquals(Arrays.asList("dl_k2"), numbers(new QFilter("group_id", "=", g2).or(new QFilter("number", "=", "none"))));
		// a flat query gives one row per entry row, named by the dotted field
		assertEquals(Arrays.asList("b"), Arrays.asList(QueryServiceHelper.query("knl_corpus", "segmententity.segment_tag",
				new QFilter("segmententity.id", "=", seg).toArray()).get(0).getString("segmententity.segment_tag")));
	}

	@Test
	void givenSqlSeesWhatTheOrmSaved() {
		long g = Seed.id("knl_group", "{number:'sql_g', type:'sql_lib'}");
		Seed.save("knl_corpus", "{number:'sql_k1', group_id:" + g + "}");
		Seed.save("knl_corpus", "{number:'sql_k2', group_id:" + g + "}");
		// CorpusLibsFormPlugin's count of a library's knowledge
		String sql = "select count(1) from t_knl_corpus where fgroupid in (select fid from t_knl_group where ftype = ?)";
		Long count = DB.query(DBRoute.of("sys"), sql, new Object[] { "sql_lib" }, rs -> rs.next() ? rs.getLong(1) : 0L);
		assertEquals(2L, count);
	}
}
