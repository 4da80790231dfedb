// Stand-in: the platform's application parameter form (metadata "appParam": the application):
// opening loads the stored parameters (entity bos_app_param, values as JSON) into the model, the
// save operation stores each field of the model as a parameter.
package standin.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Saving writes each model field except id as its own bos_app_param row, stores the value as JSON,
 * and logs success.
 */
class ParamView extends FormView {
	ParamView(FormShowParameter fsp, FormView parent) {
		super(fsp, parent, fsp.getFormId());
	}

	@Override
	protected void loadData() {
		AppParam app = new AppParam();
		app.setAppId(meta.getString("appParam"));
		for (Map.Entry<String, Object> e : SystemParamServiceHelper.loadAppParameterFromCache(app).entrySet()) {
			if (model.getDataEntityType().getProperties().containsKey(e.getKey())) {
				model.getDataEntity().set(e.getKey(), e.getValue());
			}
		}
		super.loadData();
	}

	@Override
	protected OperationResult write(String type, String operateKey, String entity, FormOperate op) {
		if (!"save".equals(type)) {
			return super.write(type, operateKey, entity, op);
		}
		for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
			if (!"id".equals(p.getName())) {
				QFilter f = new QFilter("appid", "=", meta.getString("appParam")).and("param", "=", p.getName());
				DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_app_param", null, f.toArray());
				row = row != null ? row : BusinessDataServiceHelper.newDynamicObject("bos_app_param");
				row.set("appid", meta.getString("appParam"));
				row.set("param", p.getName());
				row.set("value", JSON.toJSONString(model.getValue(p.getName())));
				SaveServiceHelper.save(new DynamicObject[] { row });
			}
		}
		Forms.log(this, "success: parameters of " + meta.getString("appParam") + " saved");
		return new OperationResult();
	}
}
