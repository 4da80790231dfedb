package kd.bos.gptas.agent.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.agent.pojo.AssistantModel;
import standin.Seed;

class AssistantDaoImplTest {

	@Test
	void assistantComesBackWithItsLibrariesAndOnlyEnabledSkills() {
		long lib = Seed.id("corpus_libs", "{number:'dao_lib', name:'库', indexmethod:'KINGDEE_EMBEDDING', type_id:1001}");
		long on = Seed.id("bos_skillcorpus", "{number:'dao_on', name:'开', api:'CustomCSSAgent', inputcontent_tag:'{}', enable:'1'}");
		long off = Seed.id("bos_skillcorpus", "{number:'dao_off', name:'关', api:'Assistant', enable:'1'}");
		Seed.save("bos_corpus_assistant", "{number:'dao_a', name:'助手', prompt:'100001', des:'d', libs:[" + lib
				+ "], skillconfentry:[{skill_id:" + on + ", skillenable:true}, {skill_id:" + off + ", skillenable:false}]}");

		AssistantModel a = new AssistantDaoImpl().search("dao_a");

		assertEquals("助手", a.getName());
		assertEquals(100001L, a.getPromptId());
		assertEquals(1, a.getLibs().size());
		assertEquals("dao_lib", a.getLibs().get(0).getNumber());
		assertEquals("KINGDEE_EMBEDDING", a.getLibs().get(0).getIndexMethod());
		assertEquals(1, a.getEnabledSkills().size());
		assertEquals("dao_on", a.getEnabledSkills().get(0).getNumber());
		assertEquals("CustomCSSAgent", a.getEnabledSkills().get(0).getApi());
		assertNull(new AssistantDaoImpl().search("no_such_assistant").getId());
	}
}
