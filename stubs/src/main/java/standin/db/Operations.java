// Stand-in: the platform's operation engine. An operation's type is its key (save, submit,
// unsubmit, audit, unaudit, enable, disable, delete) unless the entity's metadata says
// {"operations": {"<key>": {"type": .., "plugins": [..]}}} (or just a list of plug-ins); other
// types write nothing. Submit, unsubmit, audit and unaudit set "status", or the bill status
// field the metadata names as "billStatus". The plug-ins run in the platform's order:
// onPreparePropertys, onAddValidators and the validators, beforeExecuteOperationTransaction, the
// write, afterExecuteOperationTransaction. An object with a validation error is left out.
// Saving a tree basedata (with longnumber and parent) fills its long number and level where blank.
package standin.db;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
	/** the operation types that write the objects */
	public static final List<String> WRITES = java.util.Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "enable", "disable", "delete");

	private Operations() {
	}

	/** The operation's spec in the metadata: {"type", "plugins"}. */
	public static JSONObject spec(String entity, String operateKey) {
		JSONObject meta = Metadata.file(entity);
		JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
		Object op = ops == null ? null : ops.get(operateKey);
		JSONObject spec = op instanceof JSONObject ? (JSONObject) op : new JSONObject();
		if (op instanceof JSONArray) {
			spec.put("plugins", op);
		}
		if (!spec.containsKey("type")) {
			spec.put("type", operateKey);
		}
		return spec;
	}

	public static OperationResult execute(String operateKey, String entity, DynamicObject[] objects, OperateOption option) {
		JSONObject spec = spec(entity, operateKey);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		JSONArray names = spec.getJSONArray("plugins");
		for (int i = 0; names != null && i < names.size(); i++) {
			try {
				AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(names.getString(i)).newInstance();
				p.init(option);
				plugins.add(p);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("operation plug-in " + names.getString(i), e);
			}
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
		for (AbstractOperationServicePlugIn p : plugins) {
			p.onPreparePropertys(prepare);
			p.onAddValidators(validators);
		}
		ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
		for (int i = 0; i < objects.length; i++) {
			extended[i] = new ExtendedDataEntity(objects[i]);
		}
		OperationResult result = new OperationResult();
		List<Object> failed = new ArrayList<>();
		for (AbstractValidator v : validators.getValidators()) {
			for (OperateErrorInfo error : v.run(extended)) {
				result.getAllErrorInfo().add(error);
				failed.add(error.getPkValue());
			}
		}
		List<DynamicObject> valid = new ArrayList<>();
		for (DynamicObject o : objects) {
			if (!failed.contains(o.getPkValue())) {
				valid.add(o);
			}
		}
		if (valid.isEmpty()) {
			return result;
		}
		DynamicObject[] dataEntities = valid.toArray(new DynamicObject[0]);
		for (AbstractOperationServicePlugIn p : plugins) {
			p.beforeExecuteOperationTransaction(new BeforeOperationArgs(dataEntities));
		}
		// There is no transaction here: if saving one object throws, the objects written before it
		// stay written. The platform instead runs the write inside the operation's transaction, as
		// the beforeExecuteOperationTransaction and afterExecuteOperationTransaction events around
		// it suggest.
		write(spec.getString("type"), entity, dataEntities);
		for (DynamicObject o : dataEntities) {
			result.getSuccessPkIds().add(o.getPkValue());
		}
		for (AbstractOperationServicePlugIn p : plugins) {
			p.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
		}
		return result;
	}

	/** A tree basedata's long number (the parent's and its own number, joined by ".") and level, where not set. */
	private static void hierarchy(DynamicObject o) {
		DynamicObject parent = o.getDynamicObject("parent");
		if (o.getString("longnumber").trim().isEmpty()) {
			o.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + ".") + o.getString("number"));
		}
		if (o.containsProperty("level") && o.getInt("level") == 0) {
			o.set("level", parent == null ? 1 : parent.getInt("level") + 1);
		}
	}

	private static void write(String type, String entity, DynamicObject[] objects) {
		String field = null;
		String value = null;
		String status = (String) Metadata.file(entity).getOrDefault("billStatus", "status");
		switch (type) {
		case "delete": {
			List<Object> ids = new ArrayList<>();
			for (DynamicObject o : objects) {
				ids.add(o.getPkValue());
			}
			Orm.delete(Metadata.type(entity), ids);
			return;
		}
		case "save":
			break;
		case "submit":
			field = status;
			value = "B";
			break;
		case "unsubmit":
		case "unaudit":
			field = status;
			value = "A";
			break;
		case "audit":
			field = status;
			value = "C";
			break;
		case "enable":
			field = "enable";
			value = "1";
			break;
		case "disable":
			field = "enable";
			value = "0";
			break;
		default:
			return;
		}
		for (DynamicObject o : objects) {
			if (field != null && o.containsProperty(field)) {
				o.set(field, value);
			}
			if (o.containsProperty("longnumber") && o.containsProperty("parent")) {
				hierarchy(o);
			}
		}
		Orm.save(objects);
	}
}
