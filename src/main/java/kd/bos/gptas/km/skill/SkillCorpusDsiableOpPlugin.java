/*
 * Blocks disabling skills that an assistant still references. A validator keys the operation's
 * records by primary key and queries bos_corpus_assistant for skill config entries that point at
 * those keys. It then adds one error per referenced skill.
 */
package kd.bos.gptas.km.skill;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class SkillCorpusDsiableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SkillCorpusDisableValidator());
    }

    private static class SkillCorpusDisableValidator extends AbstractValidator {
        public void validate() {
            // With no records there is nothing to check.
            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }

            // Collectors.toMap throws on duplicate keys, so each record here must have a distinct
            // primary key.
            Map<Object, ExtendedDataEntity> dataMap =
                Arrays.stream(dataEntities).collect(Collectors.toMap(e -> e.getBillPkId(), e -> e));

            // Only the referencing skill id is selected; rows with a null id are dropped next, and
            // repeats collapse into a set.
            DynamicObjectCollection assistantObjs = QueryServiceHelper.query("bos_corpus_assistant",
                "skillconfentry.skill", new QFilter[] {new QFilter("skillconfentry.skill", "in", dataMap.keySet())});
            if (CollectionUtils.isEmpty(assistantObjs)) {
                return;
            }

            Set<Object> refSkillIds = assistantObjs.stream().filter(e -> null != e.get("skillconfentry.skill"))
                .map(e -> e.get("skillconfentry.skill")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(refSkillIds)) {
                return;
            }

            for (Object refSkillId : refSkillIds) {
                // A referenced skill gets one error message however many assistants use it, and
                // unreferenced skills pass.
                if (dataMap.containsKey(refSkillId)) {
                    ExtendedDataEntity dataEntity = dataMap.get(refSkillId);
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("技能已被使用，不能禁用。", "SkillCorpusDsiableOpPlugin_0",
                        "bos-devportal-gptas"));
                }
            }

        }
    }
}
