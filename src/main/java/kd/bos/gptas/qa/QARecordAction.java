/*
 * Handles actions whose name starts with QA_RECORD: it collects reference ids written between runs
 * of # in the answer parameter, maps them to business ids through QAUtil, and saves a QA record
 * with the parameters.
 */
package kd.bos.gptas.qa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QARecordAction implements IGPTAction {

    private static final Logger log = LoggerFactory.getLogger(QARecordAction.class);

    private static final String QA_RECORD = "QA_RECORD";

    /**
     * Example: the text ##12## and ########345######## yields 12 and 345, since runs of # of any
     * length are accepted.
     */
    private static final Pattern pattern = Pattern.compile("#+(\\d+?)#+");

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		log.info("QARecordAction.invokeAction, action is " + action + " param is " + SerializationUtils.toJsonString(params));
        if (action.startsWith(QA_RECORD)) {
            // The action name is added to the caller's own params map, which is then passed on to
            // saveQARecord.
            params.put("action", action);
            String answer = params.get("answer");
            Matcher matcher = pattern.matcher(answer);
            List<Object> ids = new ArrayList<>(16);
            while (matcher.find()) {
                ids.add(Long.parseLong(matcher.group(1)));
            }
            log.info("QARecordAction.invokeAction, ids is " + SerializationUtils.toJsonString(ids));
            if (ids.size() > 0) {

                Object[] businessIds = QAUtil.getChunkBusinessIds(ids.toArray());
                if (businessIds != null) {
                    QAUtil.saveQARecord(params, Arrays.asList(businessIds));
                }
            }
        }
		// Returns null for every action.
		return null;
	}
}
