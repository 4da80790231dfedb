/*
 * Writes one usage row per call to the log route, taking the user and login IP from the current
 * request context and stamping the current time.
 */
package kd.bos.gptas.utils;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

import org.apache.commons.lang3.StringUtils;

/**
 * 问答使用记录：每次调用写一行 t_qa_userbehavior（用户、时间、用户类型、IP、操作），供看板统计
 */
public class QaUserTrackUtil {

    /**
     * Six placeholders, bound in this order: new id, user name, time, user type, IP and action.
     */
    private static final String SQL = "insert into t_qa_userbehavior (fid, fusername, fopdate, fusertype, fip, fopname) values (?, ?, ?, ?, ?, ?)";

    /**
     * @param action     操作，如 qa、qaPolling、qaFeedback
     * @param clientType 客户端类型
     * @param uid        调用方传入的用户，为空时取当前用户 id
     * @param userType   用户类型 1-9
     */
    public static void recordUserAction(String action, Integer clientType, String uid, String userType) {
        RequestContext context = RequestContext.get();
        // A uid that is null, empty or only spaces falls back to the context's user id, and a null
        // userType is written as an empty string, so this call never passes null for that column.
        String userName = StringUtils.isNotBlank(uid) ? uid : context.getUserId();
        DB.update(DBRoute.of("log"), SQL, new Object[]{ID.genLongId(), userName,
                new Timestamp(System.currentTimeMillis()), userType == null ? "" : userType, context.getLoginIP(), action});
    }
}
