/*
 * Serves two actions on the form being designed on a page. GETDOM returns an HTML snippet of a
 * chosen control's markup, and SETCSS writes a custom style onto that control. Both read the page
 * cache entry current_metadata as a JSON map with formmeta and entitymeta sections, each holding
 * an Items list. Both pick one item either by the first id in controlIds or by a Key equal to a
 * number. GETDOM resolves field items through entitymeta and loads a classpath HTML template for
 * the type or its nearest superclass. SETCSS hands a base64 style value to the designer control
 * and pushes the view's action result to the root page.
 */
package kd.bos.gptas.customcss;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.gptas.utils.GPTActionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/**
 * 定制样式
 */
public class CustomCSSAction implements IGPTFormAction {

    private static final Log logger = LogFactory.getLog(CustomCSSAction.class);
    /**
     * Keys of the two sections inside the cached metadata map; ITEMS is the list key inside each
     * section.
     */
    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    /**
     * Action names are compared ignoring case, so getdom and GETDOM pick the same branch.
     */
    private static final String ACTION_GETDOM = "GETDOM";
    private static final String ACTION_SETCSS = "SETCSS";


    /**
     * The view is looked up in the current session by page id; null comes back when the view is
     * gone or the action is neither GETDOM nor SETCSS, so callers get no map in those cases.
     */
    @Override
    public Map<String, String> invokeAction(String pageID, String action, Map<String, String> params) {
        IFormView formView = SessionManager.getCurrent().getView(pageID);
        if (formView == null) {
            logger.error("FormView not exits. pageID:{}", pageID);
            return null;
        }
        if (ACTION_GETDOM.equalsIgnoreCase(action)) {
            return getDomAction(params, formView);
        }
        else if (ACTION_SETCSS.equalsIgnoreCase(action)) {
            return setCSSAction(params, formView);
        }
        return null;
    }

    /**
     * Reads number and css from the JSON string in params result and applies css to one item of
     * formmeta. On no match it returns the text "number not exists。", otherwise a localized
     * message asking the user to save and preview.
     */
    private Map<String, String> setCSSAction(Map<String, String> params, IFormView formView) {
        JSONObject jsonObject = GPTActionUtil.parseObject(params.get("result"));
        String number = jsonObject.getString("number");
        String css = jsonObject.getString("css");
        Map<String, Object> content = (Map<String, Object>) SerializationUtils.fromJsonString(
                formView.getPageCache().get("current_metadata"),
                Map.class);
        String[] controlIds = null;
        // Only the first comma-separated id is used: "a1,b2" selects the item whose Id is a1, and
        // number is then ignored.
        if (params.containsKey("controlIds")) {
            controlIds = params.get("controlIds").split(",");
        }
        // Copied into an effectively final variable so the lambda below can capture it.
        String[] controlIdArray = controlIds;
        Map<String, Object> formMeta = (Map<String, Object>)content.get(FORM_META);
        Map<String, Object> item = getItemByFilter(formMeta, (map) -> {
            if (controlIdArray != null && controlIdArray.length > 0) {
                String id = (String)map.get("Id");
                return id.equals(controlIdArray[0]);
            }
            String itemKey = (String)map.get("Key");
            return itemKey.equals(number);
        });

        Map<String, String> result = new HashMap(2);
        if (item == null) {
            result.put("result", "number not exists。");
            return result;
        }

        FormDesigner formDesigner = getFormDesigner(formView);
        Map<String, Object> param = new HashMap(16);
        param.put("itemId", item.get("Id"));
        param.put("propertyName", "CustomeStyles");

        // {"type":0,"content":".customercss {\n  border:1px solid #ccc !important;\n}"}
        param.put("metaType", FORM_META);
        // The value is the map type 0 plus the raw css, serialized to JSON, turned into UTF-8
        // bytes and then base64, so the designer receives one ASCII string.
        Map<String, Object> value = new HashMap(2);
        value.put("type", 0);
        value.put("content", css);
        String encoded = Base64.getEncoder().encodeToString(
                SerializationUtils.toJsonString(value).getBytes(StandardCharsets.UTF_8));
        param.put("value", encoded);
        formDesigner.setProperty(param);
        // The view's action result after setProperty is serialized and pushed with range RootPage
        // for this page id.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, formView.getPageId(),
                JSON.toJSONString(formView.getActionResult()));
        PushServiceHelper.push(message);
        result.put("result", ResManager.loadKDString("已完成设置。请点保存，预览查看效果。", "CustomCSSAction_0", "bos-devportal-gptas"));
        return result;
    }

    /**
     * Tries the formdesigner control first and falls back to proformdesigner; returns null when
     * neither exists on the view.
     */
    private FormDesigner getFormDesigner(IFormView formView) {
        FormDesigner formDesigner = (FormDesigner)formView.getControl("formdesigner");
        if (formDesigner == null) {
            formDesigner = (FormDesigner)formView.getControl("proformdesigner");
        }
        return formDesigner;
    }

    /**
     * 获取元素HTML Dom片段
     */
    private Map<String, String> getDomAction(Map<String, String> params, IFormView formView) {
        /*
            <div class="customercss">
              <input type="string" class="kd-onlytext" autocomplete="off" data-autocomplete="" maxlength="255" placeholder="">
            </div>
         */
        String json = params.get("number");// 可能是json串，也可能就是number
        // A value holding both braces is parsed as JSON, e.g. {"number":"k1"} yields k1, while
        // plain k1 is used as it is.
        String number = json;
        if (json != null && json.contains("{") && json.contains("}")) {
            JSONObject jsonObject = GPTActionUtil.parseObject(json);
            number = jsonObject.getString("number");
        }
        Map<String, Object> content = (Map<String, Object>) SerializationUtils.fromJsonString(
                formView.getPageCache().get("current_metadata"),
                Map.class);
        Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
        String[] controlIds = null;
        if(params.containsKey("controlIds")) {
            controlIds = params.get("controlIds").split(",");
        }

        // Same rule as setCSSAction: first controlIds entry matched by Id, otherwise Key equal to
        // number.
        String[] finalControlIds = controlIds;
        String finalNumber = number;
        Map<String, Object> item = getItemByFilter(formMeta, (map) -> {
            if (finalControlIds != null && finalControlIds.length > 0) {
                String id = (String)map.get("Id");
                return id.equals(finalControlIds[0]);
            }
            String itemKey = (String)map.get("Key");
            return itemKey.equals(finalNumber);
        });
        // Unlike setCSSAction, no message is returned here when nothing matches; the caller gets
        // null.
        if (item == null) {
            return null;
        }
        // _Type_ names the element type used to pick the template. A FieldAp item is looked up
        // again in entitymeta by its FieldId, so the field's own type decides the template.
        String type = (String)item.get("_Type_");
        if ("FieldAp".equals(type)) { // 普通字段
            Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
            String fieldId = (String)item.get("FieldId");
            item = getItemByFilter(entityMeta, (map) -> {
                String entityId = (String)map.get("Id");
                return entityId.equals(fieldId);
            });
            if (item == null) {
                return null;
            }
            type = (String)item.get("_Type_");
        }
        // The form's ModelType picks the domain model consulted when the template must be found
        // through superclasses.
        String dom = getDom(type, (String)formMeta.get("ModelType"));
        Map<String, String> result = new HashMap<>(16);
        result.put("result", dom);
        return result;
    }

    /**
     * Scans the section's Items list in order, casting each entry to a map, and returns the first
     * the filter accepts or null.
     */
    private Map<String, Object> getItemByFilter(Map<String, Object> meta, Function<Map<String, Object>, Boolean> filterFunc) {
        List<Object> items = (List<Object>) meta.get(ITEMS);
        for (Object item : items) {
            Map<String, Object> map = (Map<String, Object>)item;
            if (filterFunc.apply(map)) {
                return map;
            }
        }
        return null;
    }

    /**
     * Loads /ElementDom/<clsName>Dom.html from the classpath. If that is absent, it tries each
     * superclass's simple name from nearest upward, e.g. a class extending X, which extends Y,
     * tries XDom.html then YDom.html. Lines are joined with no separator, so the snippet has no
     * line breaks. Returns null when no template exists or reading fails.
     */
    private String getDom(String clsName, String modelType) {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = CustomCSSAction.class.getResourceAsStream("/ElementDom/" + clsName + "Dom.html");
            if (resourceAsStream == null) {
                List<Class<?>> superClassList = getSuperClassList(modelType, clsName);
                for (Class<?> superClass : superClassList) {
                    resourceAsStream = CustomCSSAction.class.getResourceAsStream("/ElementDom/" + superClass.getSimpleName() + "Dom.html");
                    if (resourceAsStream != null) {
                        break;
                    }
                }
            }

            if (resourceAsStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                BufferedReader reader = new BufferedReader(inputStreamReader);
                StringBuilder txt = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    txt.append(line);
                }
                resourceAsStream.close();
                // Nulled after closing so the finally block does not close the stream a second
                // time.
                resourceAsStream = null;
                return txt.toString();
            }
            return null;
        } catch (IOException ex) {
            logger.error(ex);
            return null;
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Resolves the element type's implementing class through the domain model named by modelType
     * and lists its superclasses, nearest first and ending with Object; the class itself is not in
     * the list.
     */
    private List<Class<?>> getSuperClassList(String modelType, String clsName) {
        DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(modelType, false);
        ElementType elementType = domainModelType.getElementType(clsName);
        Class<?> type = TypesContainer.getOrRegister(elementType.getClassName());
        Class<?> superclass = type.getSuperclass();
        List<Class<?>> list = new ArrayList<>(16);
        while (superclass != null) {
            list.add(superclass);
            superclass = superclass.getSuperclass();
        }
        return list;
    }
}
