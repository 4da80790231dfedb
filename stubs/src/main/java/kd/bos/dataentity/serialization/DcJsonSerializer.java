// Stand-in: the platform's bean serialisation to maps: a bean is {"_Type_": simple class name,
// <property>: value} over its getters marked SimplePropertyAttribute / CollectionPropertyAttribute;
// reading back finds the class by "_Type_" among the binder's types.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class DcJsonSerializer {
	private final ListDcxmlBinder binder;

	public DcJsonSerializer(ListDcxmlBinder binder) {
		this.binder = binder;
	}

	public Map<String, Object> serializeToMap(Object bean, Object option) {
		try {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("_Type_", bean.getClass().getSimpleName());
			for (Method g : bean.getClass().getMethods()) {
				if (g.isAnnotationPresent(SimplePropertyAttribute.class) && g.invoke(bean) != null) {
					map.put(g.getAnnotation(SimplePropertyAttribute.class).name(), g.invoke(bean));
				} else if (g.isAnnotationPresent(CollectionPropertyAttribute.class)) {
					List<Object> items = new ArrayList<>();
					for (Object item : (Collection<?>) g.invoke(bean)) {
						items.add(serializeToMap(item, option));
					}
					map.put(g.getAnnotation(CollectionPropertyAttribute.class).name(), items);
				}
			}
			return map;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public Object deserializeFromMap(Map<String, Object> map, Object option) {
		try {
			Object bean = binder.bind((String) map.get("_Type_")).newInstance();
			for (Method g : bean.getClass().getMethods()) {
				SimplePropertyAttribute simple = g.getAnnotation(SimplePropertyAttribute.class);
				CollectionPropertyAttribute coll = g.getAnnotation(CollectionPropertyAttribute.class);
				if (simple != null && map.get(simple.name()) != null) {
					bean.getClass().getMethod("s" + g.getName().substring(1), g.getReturnType()).invoke(bean,
							TypeUtils.cast(map.get(simple.name()), g.getReturnType(), ParserConfig.getGlobalInstance()));
				} else if (coll != null && map.get(coll.name()) != null) {
					Collection<Object> items = (Collection<Object>) g.invoke(bean);
					for (Object item : (Collection<?>) map.get(coll.name())) {
						items.add(deserializeFromMap((Map<String, Object>) item, option));
					}
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
