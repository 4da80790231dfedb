/*
 * Builds a question that asks for an introduction of the first selected control or field, then
 * starts a GPT process with it. The element type comes from the domain model named by the
 * inherited formmeta's ModelType, and the root page id comes from the constructor parameters.
 */
package kd.bos.gptas.embedaction;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.gptas.utils.GPTActionUtil;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;

public class StartQAAction extends AbstractSetPropertyAction {
    /**
     * Kept so startQA can read ROOT_PAGE_ID from the same map that was handed to the superclass.
     */
    Map<String, String> params;

    public StartQAAction(Map<String, String> params) {
        super(params);
        this.params = params;
    }

    public void startQA(String processNumber) {
        // Only the first entry of the inherited controlIdList is used; an empty list throws
        // IndexOutOfBoundsException.
        Map<String, Object> control = controlIdList.get(0);

        // 字段因为自带属性 FieldType, 字段（包括分录） ID和实体类型一样，对于字段自带的属性优先
        String type = (String)control.getOrDefault("FieldType", control.get("_Type_"));
        String modelType = (String)formmeta.get("ModelType");
        DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(modelType, false);
        ElementType elementType = domainModelType.getElementType(type);

        // The three placeholders take the element type's display name, then the localized word for
        // field or control, then the raw type key. The middle word is chosen as field when
        // FieldType is present on the control and as control otherwise.
        String input = String.format(
                ResManager.loadKDString("请介绍一下%1$s%2$s(%3$s)","StartQAAction_0","bos-devportal-gptas", new Object[0])
                , elementType.getName()
                , control.get("FieldType") == null?ResManager.loadKDString("控件","StartQAAction_1", "bos-devportal-gptas", new Object[0]):ResManager.loadKDString("字段","StartQAAction_2", "bos-devportal-gptas", new Object[0])
                , type);
        GPTActionUtil.startProcess(processNumber, params.get("ROOT_PAGE_ID"), input);
    }

}
