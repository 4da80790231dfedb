/*
 * Keeps the per-request "chat in progress" flags in a distributed cache, builds avatar and name
 * metadata for a user, and picks sample questions for the chat page. The flag methods are meant to
 * run in order: beginChat sets the flag, the streaming worker polls isChatting, and stopChat
 * clears it. All three build the same key from the current account id and the request id, so each
 * account has its own flags. User metadata is loaded from the bos_user entity, and its picture
 * field is replaced with a resolved avatar URL.
 */
package kd.bos.gptas.chat;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.gptas.chat.pojo.UserMetaData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionKeys;

import org.apache.commons.lang3.StringUtils;

public class ChatAiUtils {
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    private static final Random random = new SecureRandom();
    private static final String PHOTOURL_DEFAULT = "/images/pc/emotion/default_person_82_82.png";
    /**
     * One shared sessionless distributed cache serves every account; the account id in each key
     * keeps accounts apart.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            null, new DistributeCacheHAPolicy(true, true));

    /**
     * A null request id is ignored, so no flag is stored and isChatting for that request returns
     * false.
     */
    public static void beginChat(String requestId) {
        if (requestId != null) {
            cache.put(RequestContext.get().getAccountId() + "_bos_chat_" + requestId, "true");
        }
    }

    public static void stopChat(String requestId) {
        if (requestId != null) {
            cache.remove(RequestContext.get().getAccountId() + "_bos_chat_" + requestId);
        }
    }

    /**
     * A missing key yields null, and Boolean.parseBoolean(null) is false, so an unknown or stopped
     * request reads as not chatting.
     */
    public static boolean isChatting(String requestId) {
        String value = cache.get(RequestContext.get().getAccountId() + "_bos_chat_" + requestId);
        return Boolean.parseBoolean(value);
    }

    /**
     * Returns null when no bos_user row matches the id; otherwise the picture is already a full
     * avatar URL or the default image.
     */
    public static UserMetaData getUserMetaData(long userId){
        DynamicObject userInfo = getUserInfo(userId);
        if(userInfo==null){
            return null;
        }
        return new UserMetaData(userInfo.getString("picturefield"), userInfo.getString("name"));
    }

    private static DynamicObject getUserInfo(long userId){
        QFilter filterUser = new QFilter("id", "=", userId);
        QFilter[] filterUsers = {filterUser};
        String selectFileds = "id,fuid,number,name,phone,email,picturefield";
        // The map is keyed by primary key, and the long userId is autoboxed to Long for the lookup
        // below.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
        if(userMap!=null){
            DynamicObject dynamicObject = userMap.get(userId);
            if (dynamicObject == null) {
                return null;
            }
            // The stored picture field is overwritten on the loaded object with the resolved
            // avatar path, which falls back to the default image when none exists.
            String picturefield = getCurrentUserAvatarPath(userId, true);
            dynamicObject.set("picturefield",picturefield);
            return dynamicObject;
        }
        return null;
    }

    /**
     * Falls back to PHOTOURL_DEFAULT when the service returns an empty map, no entry for this
     * user, or a blank URL after checkKdcdc.
     */
    private static String getCurrentUserAvatarPath(long userId, boolean isGetFullPath) {
        Map<Long,String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), isGetFullPath);
        if (!CollectionUtils.isEmpty(userAvatarPathMap)) {
            String imgURL = userAvatarPathMap.get(userId);
            String url = checkKdcdc(imgURL);
            return StringUtils.isBlank(url) ? PHOTOURL_DEFAULT : url;
        }
        return PHOTOURL_DEFAULT;
    }

    /**
     * Only account sessions get the kdcdc parameter; in other sessions the URL is returned
     * unchanged, null included.
     */
    public static String checkKdcdc(String imgURL) {
        boolean accountSession = SessionKeys.isAccountSession(RequestContext.get().getTenantId());
        if (accountSession) {
            return addKdcdc(imgURL);
        }
        return imgURL;
    }


    /**
     * Appends the current account id as a kdcdc parameter, so "/a.png" becomes "/a.png?kdcdc=<id>"
     * and "/a.png?x=1" becomes "/a.png?x=1&kdcdc=<id>"; a null or empty URL gives null.
     */
    private static String addKdcdc(String imgURL) {
        String gotoUrl;
        if (StringUtils.isNotEmpty(imgURL)) {
            if (imgURL.contains("?")) {
                gotoUrl = imgURL + "&kdcdc=" + RequestContext.get().getAccountId();
            } else {
                gotoUrl = imgURL + "?kdcdc=" + RequestContext.get().getAccountId();
            }
        } else {
            gotoUrl = null;
        }
        return gotoUrl;
    }

    /**
     * Draws three different indexes from 0 to 11 by retrying any index already used, so no
     * question repeats in the list. The array size 12 must match the number of questions in
     * getQuestions, or the lookup can go out of range or leave questions unused.
     */
    public static List<String> getCommonQuestions(){
        List<String> qList = new ArrayList<>(3);
        String[] questions = getQuestions();
        boolean[] usedNumbers = new boolean[12];
        for (int i = 0; i < 3; i++) {
            int num;
            do {
                num = random.nextInt(12);
            } while (usedNumbers[num]);
            usedNumbers[num] = true;
            qList.add(getQuestionsByIndex(num, questions));
        }
        return qList;
    }

    private static String getQuestionsByIndex(int index, String[] questions) {
        return questions[index];
    }

    /**
     * The localized strings are loaded on every call, so they follow the current request's
     * language.
     */
    private static String[] getQuestions(){
        return new String[]{
                ResManager.loadKDString("如何在单据中关联另一张单据？", "ChatAiUtils_0", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("如何申请开发商标识？", "ChatAiUtils_1", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("如何给多选基础资料赋值？", "ChatAiUtils_2", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("企业微信如何集成苍穹？", "ChatAiUtils_3", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("如何查看元数据历史版本？", "ChatAiUtils_4", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("如何配置水平分表？", "ChatAiUtils_5", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("调度自动检测，在哪个版本发布？", "ChatAiUtils_6", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("6.0版本用户授权页面在哪里？", "ChatAiUtils_7", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("元数据导出报错如何排查？", "ChatAiUtils_8", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("调度任务无法执行，可能是哪些方面的原因？", "ChatAiUtils_9", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("destroy和beforeclosed事件区别？", "ChatAiUtils_10", BOS_DEVPORTAL_GPTAS, new Object[0]),
                ResManager.loadKDString("单据反写过程中，如何设置超额检查？", "ChatAiUtils_11", BOS_DEVPORTAL_GPTAS, new Object[0])
        };
    }
}
