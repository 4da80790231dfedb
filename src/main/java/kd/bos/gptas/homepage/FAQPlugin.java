/*
 * Shows four random FAQ questions from the classpath file fqa.txt on labels label1 to label4, and
 * when one is picked starts the AI process named in the form's "actionparams" with that question
 * as input. The constructor loads the questions, and fillFAQList draws four indices that avoid the
 * previous draw, shows them and records them in the page cache. beforeDoOperation redraws on
 * "nextlist" and, for "settextN", reads back the text cached for labelN. The "actionparams" JSON
 * is the one FAQAction builds, with "proccess" and optionally "ROOT_PAGE_ID".
 */
package kd.bos.gptas.homepage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class FAQPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(FAQPlugin.class);
    /**
     * One entry per line of fqa.txt, in file order; indices into this list are what the page cache
     * keeps under "lastfill".
     */
    private final List<String> faqList;

    public FAQPlugin() {
        faqList = new ArrayList<>();
        // Loaded anew for every plugin instance; an IOException is logged and leaves whatever
        // lines were read before it.
        try (InputStream resourceAsStream = FAQPlugin.class.getResourceAsStream("/fqa.txt");
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                faqList.add(line);
            }
        } catch (IOException ex) {
            logger.error(ex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        fillFAQList();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if ("nextlist".equals(source.getOperateKey())) {
            fillFAQList();
        }
        if (source.getOperateKey().startsWith("settext")) {
            // For key "settext3" the suffix parses to 3, selecting the text fillFAQList cached for
            // the label3 control.
            int index = Integer.parseInt(source.getOperateKey().substring("settext".length()));
            String text = getView().getPageCache().get("label" + index);
            try {
                Map<String, String> actionParams = (Map<String, String>)
                        SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("actionparams"), Map.class);
                String processNumber = actionParams.get("proccess");
                QFilter[] filters = new QFilter[]{new QFilter("number", "=", processNumber)};
                DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache("gai_process", filters);
                if (process != null) {
                    String designerPageId = actionParams.get("ROOT_PAGE_ID");
                    long processId = process.getLong("id");
                    Map<String, String> startParams = new HashMap<>();
                    startParams.put("input", text);
                    try {
                        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                                "startProcessInSideBar", new Object[]{processId, designerPageId, startParams, text});
                    } catch (RuntimeException ex) {
                        // fall back to the older service signature without the text argument
                        Throwable cause = ex.getCause();
                        boolean originMethodInvoked = false;
                        // Walks the whole cause chain, since the NoSuchMethodException may be
                        // wrapped several levels deep; any other failure is rethrown and then
                        // logged by the outer catch.
                        while (cause != null) {
                            if (cause instanceof NoSuchMethodException) {
                                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                                        "startProcessInSideBar", new Object[]{processId, designerPageId, startParams});
                                originMethodInvoked = true;
                                break;
                            }
                            cause = cause.getCause();
                        }
                        if (!originMethodInvoked) {
                            throw ex;
                        }
                    }
                } else {
                    logger.error("GaiService.startProcessInSideBar error, {} process not exists.", processNumber);
                }
            } catch (Exception ex) {
                logger.error("GaiService.startProcessInSideBar error", ex);
            }
        }
    }

    private void fillFAQList() {
        // "lastfill" holds the four indices shown last, e.g. "3,7,1,9"; on the first fill there is
        // none, so four nulls exclude nothing.
        String lastFill = getView().getPageCache().get("lastfill");
        String[] excludes;
        if (StringUtils.isNotBlank(lastFill)) {
            excludes = lastFill.split(",");
        } else {
            excludes = new String[4];
        }
        int[] indexes = getRandomNum(4, faqList.size(), excludes);
        for (int i = 0; i < indexes.length; i++) {
            Label label = getControl("label" + (i + 1));
            String text = faqList.get(indexes[i]);
            getView().getPageCache().put(label.getKey(), text);
            label.setText(text);
            // Overwrites the old excludes with the new indices, so the cached "lastfill" lists
            // exactly the four now on screen.
            excludes[i] = String.valueOf(indexes[i]);
        }
        getView().getPageCache().put("lastfill", String.join(",", excludes));
    }

    /**
     * Draws random numbers in [0, max) until size distinct ones outside excludes are collected,
     * with repeats absorbed by the set. With max 10 and excludes 3,7,1,9 the result is four of the
     * other six. The loop ends only if at least size values in range are not excluded, so after a
     * draw of four, max must be at least 8.
     */
    private int[] getRandomNum(int size, int max, String[] excludes) {
        Set<Integer> picked = new HashSet<>(16);
        SecureRandom random = new SecureRandom();
        while (picked.size() < size) {
            int n = random.nextInt(max);
            boolean exists = false;
            for (String exclude : excludes) {
                if (String.valueOf(n).equals(exclude)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                picked.add(n);
            }
        }
        int[] nums = new int[size];
        int i = 0;
        // The order follows the set's iteration, not the order in which numbers were drawn.
        for (int num : picked) {
            nums[i++] = num;
        }
        return nums;
    }
}
