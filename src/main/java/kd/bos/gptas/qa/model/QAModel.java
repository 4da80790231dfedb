/*
 * Holds a question, its answer and the files the answer cites, and turns citation markers in
 * answer text into RefFile objects. parseChunkIdList pulls numeric chunk ids out of the markers.
 * parseRefFileList looks them up through QAUtil and builds one RefFile per returned row, choosing
 * a URL by data source. removeRefFile strips the markers for display.
 */
package kd.bos.gptas.qa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.share.ShareUrlService;

@ApiModel
public class QAModel implements Serializable {

    /**
     * Data source ids that decide how parseRefFileList builds each URL.
     */
    public static final long COSMIC_FORUM_ARTICLE = 1000L;

    public static final long COSMIC_FORUM_QUESTION = 1001L;
    public static final long COSMIC_INPUT = 1002L;
    public static final long COSMIC_VIDEO = 1003L;

    private static final String KNL_URL = "https://knowledge.example/knowledge/%s";

    /**
     * Matches a run of '#', a number and another run of '#', capturing the number, e.g. "##42#"
     * yields 42.
     */
    private static final Pattern pattern = Pattern.compile("#+(\\d+?)#+");


    @ApiParam("问题")
    private String question;

    @ApiParam("答案")
    private String answer;

    @ApiParam("引用文件列表")
    private List<RefFile> refFileList = new ArrayList<>();

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<RefFile> getRefFileList() {
        return refFileList;
    }

    public void setRefFileList(List<RefFile> refFileList) {
        this.refFileList = refFileList;
    }

    public static List<RefFile> parseRefFileList(String answer, boolean createShareUrl) {
        List<Object> list = parseChunkIdList(answer);
        return parseRefFileList(list, createShareUrl);
    }

    /**
     * Returns chunk ids in the order they appear, duplicates kept, e.g. "a##5## b#9#" gives [5,
     * 9]. A number too big for a long makes parseLong throw.
     */
    public static List<Object> parseChunkIdList(String answer) {
        List<Object> list = new ArrayList<>(16);
        Matcher matcher = pattern.matcher(answer);
        while (matcher.find()) {
            list.add(Long.parseLong(matcher.group(1)));
        }
        return list;
    }

    /**
     * Deletes every marker the pattern matches, e.g. "a##5## b" becomes "a  b".
     */
    public static String removeRefFile(String answer) {
        Matcher matcher = pattern.matcher(answer);
        return matcher.replaceAll("");
    }


    public static List<RefFile> parseRefFileList(List<Object> list, boolean createShareUrl) {
        List<RefFile> refFileList = new ArrayList<>(16);
        // An empty id list skips the lookup and returns an empty list.
        if(!list.isEmpty()) {
            List<DynamicObject> rows = QAUtil.getFileNameByChunkId(list.toArray());
            for (DynamicObject row : rows) {
                RefFile refFile = new RefFile();
                refFile.setName(row.getString("name"));
                refFile.setNumber(row.getString("number"));
                refFile.setId(row.getString("id"));
                long datasource = row.getLong("datasource_id");
                // Forum sources always get a URL built from the file number. Input and video
                // sources get a share link only when createShareUrl is true. Other sources get no
                // URL.
                if (datasource == COSMIC_FORUM_ARTICLE || datasource == COSMIC_FORUM_QUESTION) {
                    refFile.setUrl(String.format(KNL_URL, refFile.getNumber()));
                } else if (datasource == COSMIC_INPUT) {
                    if (createShareUrl) {
                        // The link is made for the row id from 5 * 60 = 300 and the current user,
                        // language and account taken from RequestContext.
                        String shareUrl = ShareUrlService.createShareUrl("bos_knldetail", row.getString("id"), 5 * 60,
                                RequestContext.get().getUserId(), RequestContext.get().getLang().toString(), RequestContext.get().getAccountId());

                        refFile.setUrl(shareUrl);
                    }

                } else if (datasource == COSMIC_VIDEO) {

                    if (createShareUrl) {
                        // Video links use the segment id instead of the file id.
                        String shareUrl = ShareUrlService.createShareUrl("bos_knlvideo", row.getString("segmententity.id"), 5 * 60,
                                RequestContext.get().getUserId(), RequestContext.get().getLang().toString(), RequestContext.get().getAccountId());
                        refFile.setUrl(shareUrl);
                    }
                    // The segment time is kept even without a link; the plugin passes it to the
                    // video form as the start time.
                    refFile.setSegTime(row.getInt("segmententity.segtime"));
                }
                refFile.setDataSourceId(datasource);
                refFileList.add(refFile);
            }
        }
        return refFileList;
    }
}
