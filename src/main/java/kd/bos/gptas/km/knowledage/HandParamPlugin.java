/*
 * Replaces a plain signkey entered in the form with "signkey" followed by its encoded value.
 * Setting that value fires propertyChanged again, and the prefix check then skips it, so the key
 * is encoded once.
 */
package kd.bos.gptas.km.knowledage;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HandParamPlugin extends AbstractFormPlugin {
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        if ("signkey".equals(propName)&& e.getChangeSet()[0].getNewValue()!=null) {
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            // Blank values, and any value already containing "signkey", are left as entered.
            if (StringUtils.isNotBlank(newValue) && !newValue.contains("signkey")) {
                String ciphertext = "signkey" + Encrypters.encode(newValue);
                this.getModel().setValue("signkey", ciphertext);
            }
        }
    }
   
}
