/*
 * Shows a question-answer result and collects feedback on it. The question, answer, serialized
 * QAModel and root page id come from the form's JSON "actionparams" parameter, which each handler
 * parses again. The handlers fill a Markdown control and a card entry of cited files, and send
 * feedback through QAClient. A page-cache flag keeps the rating buttons disabled once feedback is
 * sent. Clicking a cited row opens its URL or a detail form on the root page.
 */
package kd.bos.gptas.qa.client;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.km.IFrameUtil;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.gptas.qa.model.RefFile;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

public class QADispResultFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String KNL_URL = "https://knowledge.example/knowledge/%s";
    private static final Log logger = LogFactory.getLog(QADispResultFormPlugin.class);

    private static final long COSMIC_FORUM_ARTICLE = 1000L;

    private static final long COSMIC_FORUM_QUESTION = 1001L;
    private static final long COSMIC_INPUT = 1002L;
    private static final long COSMIC_VIDEO = 1003L;
    /**
     * Key in the action parameters naming the page whose view hosts the modal detail forms.
     */
    private static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";

    public static final String ACTIONMAP = "actionparams";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = (CardEntry)this.getControl("entryentity");
        cardEntry.addHyperClickListener(this);
    }

    /**
     * Opens bos_knldetail for fileId, read-only and modal. It opens on the session view stored
     * under ROOT_PAGE_ID rather than on this form, then passes that view's action result to
     * IFrameUtil.sendFormActionByWS for the root page.
     */
    private void showInputArticle(String fileId) {

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("bos_knldetail");
        baseShowParameter.setPkId(fileId);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String rootPageId = getActionParams().get(ROOT_PAGE_ID);
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
        formView.showForm(baseShowParameter);
        IFrameUtil.sendFormActionByWS(rootPageId, formView.getActionResult());
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing parameter map leaves the form empty and sends no feedback.
        Map<String, String> actionparams = getActionParams();
        if (actionparams == null) {
            return;
        }

        String answer = actionparams.get("answer");
        QAModel qaModel = JSON.parseObject(actionparams.get("qamodel"), QAModel.class);

        this.getModel().setValue("answer", answer);
        Markdown markdownap = (Markdown)this.getControl("markdownap");
        markdownap.setText(answer);
        if (qaModel.getRefFileList().size() > 0) {
            // Rows are created in refFileList order, so a row index maps straight to a list index
            // in hyperLinkClick. Labels are one-based, e.g. the third file gets "[3]".
            this.getModel().batchCreateNewEntryRow("entryentity", qaModel.getRefFileList().size());
            int seq = 0;
            for (RefFile refFile : qaModel.getRefFileList()) {
                getModel().setValue("txttitle", refFile.getName(), seq);
                this.getModel().setValue("txtseq", "[" + (seq + 1) + "]", seq);
                seq++;
            }
        } else {
            // 未查到相关知识
            long id = ID.genLongId();
            String billNo = "QAR_" + id;
            // With no cited files the answer is reported as feedback type "A" with an empty file
            // list. substring(8) drops the first eight characters of the action value, so that
            // value must be at least eight long.
            QAClient.create().qaFeedback(billNo, actionparams.get("question"), actionparams.get("answer"), "A", actionparams.get("action").substring(8), Collections.emptyList(), 99, "", Collections.emptyList(), "", QAUtil.DEFAULT_ASSISTANT_ID);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getModel().getEntryRowCount("entryentity") == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"entryentity"});
        }
        // The flag written by afterDoOperation outlives a rebind, so once a rating is sent the
        // buttons stay disabled.
        String resEnable = this.getView().getPageCache().get("resenable");
        if ("false".equals(resEnable)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"resyes", "resno"});
        }
    }

    /**
     * Parses the JSON string stored as the "actionparams" custom parameter into a map; handlers
     * call this instead of caching it.
     */
    private Map<String, String> getActionParams() {
        return SerializationUtils.fromJsonString((String)this.getView().getFormShowParameter().getCustomParam("actionparams"), Map.class);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String resultType;
        // Maps the operation to a feedback type: doyes gives "B", dono gives "C", and any other
        // operation is ignored.
        if (args.getOperateKey().equals("doyes")) {
            resultType = "B";
        } else {
            if (!args.getOperateKey().equals("dono")) {
                return;
            }
            resultType = "C";
        }

        // 点击有用或没用时提交反馈
        QAModel qaModel = getQAModel();

        long id = ID.genLongId();
        String billNo = "QAR_" + id;
        Map<String, String> actionParams = getActionParams();

        // 将推荐文件列表中 原始文件数字id取出
        List<Long> list = new ArrayList<>(qaModel.getRefFileList().size());
        for (RefFile refFile : qaModel.getRefFileList()) {
            list.add(Long.parseLong(refFile.getId()));
        }

        QAClient.create().qaFeedback(billNo, actionParams.get("question"), actionParams.get("answer"), resultType, actionParams.get("action").substring(8), list, 99, "", Collections.emptyList(), "", QAUtil.DEFAULT_ASSISTANT_ID);
        // Disabling the buttons and caching "resenable" together block a second rating, now and
        // after afterBindData runs again.
        this.getView().setEnable(Boolean.FALSE, new String[] {"resyes", "resno"});
        this.getView().getPageCache().put("resenable", "false");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        QAModel qaModel = getQAModel();
        // Skips rows with no matching file, e.g. row 3 when the model lists three files.
        if (qaModel.getRefFileList().size() <= rowIndex) {
            return;
        }
        RefFile refFile = qaModel.getRefFileList().get(rowIndex);
        // A non-blank URL wins. Otherwise only input and video sources open a form, and other
        // sources do nothing. parseRefFileList leaves those two URLs unset when no share link is
        // made.
        if (StringUtils.isNotBlank(refFile.getUrl())) {
            this.getView().openUrl(refFile.getUrl());
        } else {
            long datasource = refFile.getDataSourceId();
            if (datasource == COSMIC_INPUT) {
                showInputArticle(refFile.getId());
            } else if (datasource == COSMIC_VIDEO) {
                showVideoArticle(refFile.getId(), refFile.getSegTime());
            }
        }
    }

    private QAModel getQAModel() {
        Map<String, String> actionParams = getActionParams();
        return JSON.parseObject(actionParams.get("qamodel"), QAModel.class);
    }

    /**
     * Works like showInputArticle but opens bos_knlvideo, passing the file id and start time as
     * string parameters. currentTime must be non-null because toString is called on it.
     */
    private void showVideoArticle(String fileId, Long currentTime) {
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("bos_knlvideo");
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCustomParam("id", fileId);
        baseShowParameter.setCustomParam("currenttime", currentTime.toString());
        String rootPageId = getActionParams().get(ROOT_PAGE_ID);
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
        formView.showForm(baseShowParameter);
        IFrameUtil.sendFormActionByWS(rootPageId, formView.getActionResult());
    }
}
