/*
 * Opens a knowledge detail bill whose primary key is passed as the custom parameter id, shows its
 * inputcontent_tag text in a Markdown control, and counts each display as one read.
 */
package kd.bos.gptas.qa;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataWriter;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QAKNLDetailEditPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();

        // Without an id the show parameter is left unchanged. The cast assumes the form is opened
        // with a BillShowParameter.
        Object id = formShowParameter.getCustomParam("id");
        if (id != null) {
            ((BillShowParameter) formShowParameter).setPkId(id);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Markdown markdownap = (Markdown)this.getControl("markdownap");
        markdownap.setText((String)getModel().getValue("inputcontent_tag"));

        //增加阅读量
        Integer readVolume = (Integer)getModel().getValue("readvolume");
        // A null count starts at 0. The new value is written straight to the database on every
        // data binding rather than waiting for a user save.
        if (readVolume == null) {
            readVolume = 0;
        }
        readVolume += 1;
        getModel().setValue("readvolume", readVolume);
        BusinessDataWriter.save(getModel().getDataEntityType(), new Object[]{getModel().getDataEntity(true)});
    }
}
