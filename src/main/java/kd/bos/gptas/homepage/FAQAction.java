/*
 * Turns a START-prefixed action into an iframe URL that opens the FAQ form, carrying the process
 * number and all other parameters as JSON; any other action returns null.
 */
package kd.bos.gptas.homepage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gptas.km.IFrameUtil;

public class FAQAction implements IGPTAction {
    private static final String ACTION_START = "START";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (action.startsWith(ACTION_START)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_aisider_faq");
            // skip the prefix and its separator to get the process number
            params.put("proccess", action.substring(6));
            formShowParameter.setCustomParam("actionparams", SerializationUtils.toJsonString(params));
            Map<String, String> result = new HashMap<>(16);
            result.put("result", IFrameUtil.buildUrl(250, formShowParameter));
            return result;
        }
        return null;
    }
}
