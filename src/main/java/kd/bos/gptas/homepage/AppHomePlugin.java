/*
 * Opens the chat form inside the "chat_panel" container of the app home page as soon as its new
 * data is created, passing "APP_HOME" as the slide environment.
 */
package kd.bos.gptas.homepage;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AppHomePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AppHomePlugin.class);

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Any failure while showing the chat form is only logged, so the home page itself still
        // opens.
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_chat_ai_customcontrol");
            fsp.getOpenStyle().setTargetKey("chat_panel");
            fsp.setCustomParam("slideEnv", "APP_HOME");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            this.getView().showForm(fsp);
        } catch (Exception e) {
            logger.warn("showGPTPage error" + e.getMessage(), e);
        }
    }
}
