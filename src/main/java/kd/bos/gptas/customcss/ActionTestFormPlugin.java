/*
 * Test form that acts on another open page whose id is typed into txtpageid. That page's cached
 * designer_content JSON supplies the keys of its form-metadata items, which fill the txtitemlist
 * combo and pick the item to act on. Buttons run a CSS GETDOM or SETCSS action, start a FAQ
 * action, open a QA answer URL, or set the Grow property of the chosen item in that page's form
 * designer. Most results are written as JSON into txtresult.
 */
package kd.bos.gptas.customcss;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.homepage.FAQAction;
import kd.bos.gptas.qa.client.QAAction;
import kd.bos.mvc.SessionManager;

/**
 * Test form for invoking CSS, FAQ, QA and designer property actions on a given page.
 */
public class ActionTestFormPlugin extends AbstractFormPlugin {

    /**
     * Top-level key in designer_content that holds the form metadata; it is also sent as metaType
     * when setting a property.
     */
    private static final String FORM_META = "formmeta";

    private static final String ENTITY_META = "entitymeta";

    /**
     * Key of the item list inside the form metadata; each item is a map read for Key, and for Id
     * when a property is set.
     */
    private static final String ITEMS = "Items";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加监听
        this.addClickListeners("doaction", "docss", "dorefresh", "dostartfaq", "btnqa", "btnproperty");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Typing a page id refreshes the combo at once; the dorefresh button does the same on
        // demand.
        if (e.getProperty().getName().equals("txtpageid")) {
            doRefreshComboList();
        }
    }

    /**
     * 重新设置下拉框内容
     */
    private void doRefreshComboList(){
        // Resolves the target view from the current session and parses its designer_content cache
        // entry. Each item's Key becomes a combo item whose caption and value are both that key.
        // The page id must belong to a view in this session whose cache holds formmeta.Items.
        String pageId = (String) this.getModel().getValue("txtpageid");
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        Map<String, Object> content = SerializationUtils.fromJsonString(formView.getPageCache().get("designer_content"), Map.class);
        Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
        List<Object> items = (List<Object>) formMeta.get(ITEMS);
        ComboEdit txtitemlist = this.getControl("txtitemlist");
        List<ComboItem> comboItemList = new ArrayList<>(16);
        for (Object item : items) {
            Map<String, Object> map = (Map<String, Object>) item;
            String number = (String) map.get("Key");
            comboItemList.add(new ComboItem(new LocaleString(number), number));
        }
        txtitemlist.setComboItems(comboItemList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();
        // GETDOM receives the chosen item as a JSON object under the params key "number", for
        // example {"number":"btnok"}.
        if ("doaction".equals(key)) {
            CustomCSSAction customCSSAction = new CustomCSSAction();
            String pageId = (String) this.getModel().getValue("txtpageid");
            String number = (String) this.getModel().getValue("txtitemlist");
            Map<String, String> map = new HashMap<>();
            map.put("number", number);
            Map<String, String> params = new HashMap<>(16);
            params.put("number", SerializationUtils.toJsonString(map));
            Map<String, String> result = customCSSAction.invokeAction(pageId, "GETDOM", params);
            this.getModel().setValue("txtresult", SerializationUtils.toJsonString(result));
        } else if ("docss".equals(key)) {
            CustomCSSAction customCSSAction = new CustomCSSAction();
            String pageId = (String) this.getModel().getValue("txtpageid");
            String number = (String) this.getModel().getValue("txtitemlist");
            Map<String, String> map = new HashMap<>();
            map.put("number", number);
            map.put("css", (String) this.getModel().getValue("css"));
            Map<String, String> params = new HashMap<>();
            params.put("result", SerializationUtils.toJsonString(map));
            Map<String, String> result= customCSSAction.invokeAction(pageId, "SETCSS", params);
            this.getModel().setValue("txtresult", SerializationUtils.toJsonString(result));
        } else if ("dorefresh".equals(key)) {
            doRefreshComboList();
        } else if ("dostartfaq".equals(key)) {
            FAQAction action = new FAQAction();
            Map<String, String> params = new HashMap<>();
            // The FAQ action takes the target page id under ROOT_PAGE_ID.
            params.put("ROOT_PAGE_ID", (String) this.getModel().getValue("txtpageid"));
            Map<String, String> result = action.invokeAction("START_bos_qa", params);
            this.getModel().setValue("txtresult", SerializationUtils.toJsonString(result));
        } else if ("btnqa".equals(key)) {
            QAAction qaAction = new QAAction();
            Map<String, String> params = new HashMap<>(16);
            params.put("question", (String) this.getModel().getValue("txtanswer"));
            Map<String, String> result = qaAction.invokeAction("QA_DISP_cosmic_qa", params);
            // The QA action's "result" entry is opened as a URL.
            String url = result.get("result");
            this.getView().openUrl(url);
        } else if ("btnproperty".equals(key)) {
            // Sets Grow to "3" on the chosen item of the target page's formdesigner control;
            // itemId is left out when no item matches. sendFormAction then pushes the action to
            // that other view rather than to this form.
            String pageId = (String) this.getModel().getValue("txtpageid");
            String number = (String) this.getModel().getValue("txtitemlist");
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            FormDesigner formDesigner = formView.getControl("formdesigner");
            Map<String, Object> param = new HashMap<>(16);
            Map<String, Object> itemMap = getItemByNumber(formView, number);
            if (itemMap != null) {
                param.put("itemId", itemMap.get("Id"));
            }
            param.put("propertyName", "Grow");
            param.put("metaType", FORM_META);
            param.put("value", "3");
            formDesigner.setProperty(param);
            this.getView().sendFormAction(formView);
        }
    }

    /**
     * Scans formmeta.Items in order and returns the first item map whose Key equals number, or
     * null when none matches. Each item's Key is called with equals, so every item needs a
     * non-null Key.
     */
    private Map<String, Object> getItemByNumber(final IFormView designerView, final String number) {
        Map<String, Object> content = SerializationUtils.fromJsonString(designerView.getPageCache().get("designer_content"), Map.class);
        Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
        List<Object> items = (List<Object>) formMeta.get(ITEMS);
        for (Object item : items) {
            Map<String, Object> map = (Map<String, Object>) item;
            if (map.get("Key").equals(number)) {
                return map;
            }
        }
        return null;
    }
}
