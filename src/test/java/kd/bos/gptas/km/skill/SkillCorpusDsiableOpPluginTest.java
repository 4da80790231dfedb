/*
 * Disabling skills in one batch refuses, row by row, any skill that an assistant's skill entry
 * refers to, and still disables the rest. The refused row's error carries its pk and message.
 */
package kd.bos.gptas.km.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Seed;

class SkillCorpusDsiableOpPluginTest {

	@Test
	void aSkillUsedByAnAssistantIsNotDisabledAndAnUnusedOneIs() {
		DynamicObject used = Seed.save("bos_skillcorpus", "{number:'dis_used', enable:'1'}");
		DynamicObject unused = Seed.save("bos_skillcorpus", "{number:'dis_unused', enable:'1'}");
		// Only the used skill appears in the assistant's skill entries, with skillenable true.
		Seed.save("bos_corpus_assistant", "{number:'dis_a', skillconfentry:[{skill_id:" + used.getPkValue() + ", skillenable:true}]}");

		OperationResult result = OperationServiceHelper.executeOperate("disable", "bos_skillcorpus",
				new DynamicObject[] { used, unused }, OperateOption.create());

		// One refused row makes the whole result unsuccessful, although the other row is still
		// disabled.
		assertFalse(result.isSuccess());
		assertEquals(1, result.getAllErrorInfo().size());
		assertEquals(used.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
		assertEquals("技能已被使用，不能禁用。", result.getAllErrorInfo().get(0).getMessage());
		// The used skill keeps enable "1", while the unused one is switched to "0".
		assertEquals("1", BusinessDataServiceHelper.loadSingle(used.getPkValue(), "bos_skillcorpus").getString("enable"));
		assertEquals("0", BusinessDataServiceHelper.loadSingle(unused.getPkValue(), "bos_skillcorpus").getString("enable"));
	}
}
