/*
 * Form plugin for a skill corpus record that ties a Markdown editor to the stored input content
 * and to an API picker. On bind, the stored text is shown in the editor with a leading code fence
 * added if it has none. Before save or submit, the editor text is copied back with that added
 * fence removed. Clicking the api field opens the API list modally, and its close callback writes
 * the chosen name into the api field. The editor's mode follows the view status and record status
 * after binding and after every operation.
 */
package kd.bos.gptas.km.skill;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SkillCorpusFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    /**
     * Form id of the API lookup opened when the api field is clicked.
     */
    private static final String F7_API_SELECT = "bos_skillcorpus_api";
    private static final String PROP_API = "api";
    /**
     * Action id registered for the lookup's close callback.
     */
    private static final String CALLBACK_API = "apiCloseCallBack";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(PROP_API);
    }

    @Override
    public void afterBindData(EventObject e) {
        String sampleText = (String)this.getModel().getValue("inputcontent_tag");
        Markdown md = this.getView().getControl("markdownap");
        // Affects display only: "hello" shows as "```\nhello", while text that already starts with
        // a fence after trimming shows unchanged.
        if (!sampleText.trim().startsWith("```")) {
            md.setText("```\n" + sampleText);
        } else {
            md.setText(sampleText);
        }
        updateMarkdown();
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit api = (TextEdit)source;
            String key = api.getKey();
            if (PROP_API.equals(key)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(F7_API_SELECT);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The current api value lets the lookup preselect the row with that name.
                String selectedApiName = (String)this.getModel().getValue("api");
                parameter.setCustomParam("selectedApiName", selectedApiName);
                parameter
                    .setCaption(ResManager.loadKDString("API选择", "SkillCorpusFormPlugin_0", BOS_DEVPORTAL_GPTAS));
                parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_API));
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        // Only save and submit copy the editor text into the field; other operations leave it as
        // bound.
        switch (operationKey) {
            case "save":
            case "submit":
                updateValBeforeSave();
                break;
        }
    }

    // 操作后更新Markdown状态
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        updateMarkdown();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // No data comes back when the lookup closes without OK, and the api value stays.
        if (null == returnData) {
            return;
        }
        String apiName = (String)returnData;
        if (StringUtils.isBlank(apiName)) {
            return;
        }
        this.getModel().setValue("api", apiName);
    }

    // 更新Markdown控件
    private void updateMarkdown() {
        Markdown md = this.getView().getControl("markdownap");
        // Viewing always previews; otherwise the editor is editable only while status is "A".
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            md.setModelType(Markdown.Preview);
        } else {
            String value = (String)this.getModel().getValue("status");
            if ("A".equals(value)) {
                md.setModelType(Markdown.Edit);
            } else {
                md.setModelType(Markdown.Preview);
            }
        }
    }

    // 保存时更新实体值
    private void updateValBeforeSave() {
        Markdown md = this.getView().getControl("markdownap");
        String sampleText = md.getText();
        String storedText = (String)this.getModel().getValue("inputcontent_tag");
        // Strips only the leading fence afterBindData added on display (the stored text did not start
        // with one), so the stored value round-trips without it and the user's own fence stays.
        if (!storedText.trim().startsWith("```") && sampleText.startsWith("```\n")) {
            // substring(4) drops exactly the four characters of "```\n", so "```\nhello" saves as
            // "hello".
            this.getModel().setValue("inputcontent_tag", sampleText.substring(4));
        } else {
            this.getModel().setValue("inputcontent_tag", sampleText);
        }
    }

}
