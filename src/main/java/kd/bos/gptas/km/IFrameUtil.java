/*
 * Builds URLs and push messages for forms shown in iframes. buildUrl stores the form's config in
 * the page cache under its page id and returns a URL naming only that page id, so the frame loads
 * the prepared form. buildImageUrl makes absolute resource URLs, and the two sendFormActionByWS
 * overloads push form actions to a root page over websocket. toBase64 and fromBase64 wrap JSON in
 * URL-safe Base64.
 */
package kd.bos.gptas.km;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.session.SessionKeys;
import kd.bos.url.UrlService;

public class IFrameUtil {

    /**
     * Width is fixed at 350 and padding at 0, and only height varies; FAQAction passes 250, so
     * gaiIframeSize encodes width 350, height 250, padding 0.
     */
    public static String buildUrl(int height, FormShowParameter formShowParameter) {
        int width = 350;
        Map<String, Object> mapSize = new HashMap<>();
        mapSize.put("width", width);
        mapSize.put("height", height);
        mapSize.put("padding", 0);
        try {
            String domainContextUrl = UrlService.getDomainContextUrl();
            // 如果域名结尾没有带斜杠，则添加一个斜杠
            if (!domainContextUrl.endsWith("/")) {
                domainContextUrl += "/";
            }
            // Set before createConfig so that the stored config carries the IFrame show type.
            formShowParameter.getOpenStyle().setShowType(ShowType.IFrame);
            PageCache pageCache = new PageCache(formShowParameter.getPageId());
            Map<String, Object> formConfig = FormConfigFactory.createConfig(formShowParameter);
            pageCache.put("formconfig", SerializationUtils.toJsonString(formConfig));
            String url = "byPageId=" + formShowParameter.getPageId();
            // Only account sessions of the current tenant add kdcdc with the account id.
            Boolean svcLoginAccountSession = SessionKeys.isAccountSession(RequestContext.get().getTenantId());
            if (svcLoginAccountSession) {
                url += "&kdcdc=" + RequestContext.get().getAccountId();
            }
            // Only the JSON size is URL-encoded, as the value of gaiIframeSize.
            url += "&isCosmicUI=true&gaiIframeSize=" + URLEncoder.encode(SerializationUtils.toJsonString(mapSize), "UTF-8");
            return domainContextUrl + "?" + url;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 生成相对路径的完整url地址
     *
     * @param relativeUrl：相对路径
     *                     isLoadCache：是否需要加载缓存
     */
    public static String buildImageUrl(String relativeUrl, boolean isLoadCache) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        // Trims one trailing slash and ensures a leading one on the path, so exactly one slash
        // joins them: "ctx/" plus "img/a.png" gives "ctx/img/a.png".
        if (domainContextUrl.endsWith("/")) {
            // 如果域名结尾带斜杠，需要将最后一个斜杠去掉
            domainContextUrl = domainContextUrl.substring(0, domainContextUrl.lastIndexOf("/"));
        }
        if (!relativeUrl.startsWith("/")) {
            // 如果相对路径不是以斜杠开头，则加上
            relativeUrl = "/" + relativeUrl;
        }
        // Without cache, the current millisecond timestamp is appended as the whole query string,
        // making each URL distinct.
        if (isLoadCache) {
            // 如果直接使用缓存
            return domainContextUrl + relativeUrl;
        } else {
            // 获取系统当前的时间戳
            long timestamp = new Date().getTime();
            // 拼接时间戳
            return domainContextUrl + relativeUrl + "?" + timestamp;
        }
    }

    public static void sendFormActionByWS(String pageId, List<Object> acts) {
        // 发送websocket, 需要参数 RootPage, 父页面ID,
        PushMessage message = new PushMessage(PushMessageRange.RootPage, pageId, JSON.toJSONString(acts));
        PushServiceHelper.push(message);
    }

    /**
     * sendFormAction runs first so that the root view's action result holds this form's actions
     * before it is serialized and pushed.
     */
    public static void sendFormActionByWS(IFormView rootView, IFormView formView) {
        // 发送数据给主页面
        rootView.sendFormAction(formView);
        // 发送websocket, 需要参数 RootPage, 父页面ID,
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(),
                JSON.toJSONString(rootView.getActionResult()));
        PushServiceHelper.push(message);
    }

    public static String toBase64(Object o) {
        return Base64.getUrlEncoder().encodeToString(SerializationUtils.toJsonString(o).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the JSON text, not an object: fromBase64(toBase64(o)) equals
     * SerializationUtils.toJsonString(o).
     */
    public static String fromBase64(String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
