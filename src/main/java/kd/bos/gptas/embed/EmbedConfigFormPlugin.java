/*
 * Fills the type combo on bind with each named element type of the BillFormModel domain model.
 * Each item is valued by the type's key and captioned by its name with the key in parentheses.
 * Clicking groupname opens the gai_process_group list. When it closes, the first selected row's
 * name and primary key go to groupname and groupid.
 */
package kd.bos.gptas.embed;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;

/**
 * 嵌入控件配置：类型下拉列出单据模型的元素类型，分组通过列表选择。
 */
public class EmbedConfigFormPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("groupname");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ComboEdit comboEdit = (ComboEdit) getView().getControl("type");
        Map<String, ElementType> elementTypeMap = DomainModelType.getDomainModelType("BillFormModel").getElementTypes();
        List<ComboItem> list = new ArrayList<>();
        for (Map.Entry<String, ElementType> kv : elementTypeMap.entrySet()) {
            // Element types without a name get no combo item, so they cannot be chosen.
            if (kv.getValue().getName() == null) {
                continue;
            }
            ComboItem comboItem = new ComboItem(concat(kv.getKey(), kv.getValue().getName()), kv.getKey());
            list.add(comboItem);
        }
        comboEdit.setComboItems(list);
    }

    /**
     * A null name gives a caption of the bare key; otherwise each language's text gets the key
     * appended, e.g. Text with key T gives Text(T).
     */
    private LocaleString concat(String key, LocaleString name) {
        if (name == null) {
            return new LocaleString(key);
        }
        LocaleString caption = new LocaleString();
        for (Map.Entry<String, String> kv : name.entrySet()) {
            caption.put(kv.getKey(), kv.getValue() + "(" + key + ")");
        }
        return caption;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("groupname")) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("gai_process_group", false);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectgroup"));
            getView().showForm(listShowParameter);
        }
    }

    /**
     * Other action ids and an empty return are ignored; only the first selected row is used.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getActionId().equals("selectgroup")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)evt.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                ListSelectedRow listSelectedRow = rows.get(0);
                getModel().setValue("groupname", listSelectedRow.getName());
                getModel().setValue("groupid", listSelectedRow.getPrimaryKeyValue());
            }
        }
    }
}
