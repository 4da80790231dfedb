/*
 * Plays the video attached to a knowledge corpus record, starting at the position of a given
 * chunk. Before the form opens, it resolves the chunk id to the owning corpus id and segment time
 * and stores both as custom parameters. After data binding it reads them back, takes the first
 * attachment's URL as the video source and seeks to that time.
 */
package kd.bos.gptas.qa;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.Video;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 播放视频插件
 */
public class QAVideoFormPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //没有chunkid且存在ShareId时，从pkId参数中获取chunkid
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Direct opens pass the chunk id as a Long. Shared links carry it as a String under pkId,
        // which is parsed instead.
        Long chunkId = (Long) formShowParameter.getCustomParam("chunkid");
        if (chunkId == null && StringUtils.isNotBlank(formShowParameter.getShareId())) {
            Object pkId = formShowParameter.getCustomParam("pkId");
            if (pkId != null) {
                chunkId = Long.parseLong((String) pkId);
            }
        }
        if (chunkId != null) {
            QFilter qFilter = new QFilter("segmententity.id", "=", chunkId);
            // Looks up the corpus row that owns the segment. When nothing matches, no id is set
            // and afterBindData skips playback.
            DynamicObjectCollection rows = QueryServiceHelper.query("knl_corpus", "id,segmententity.segtime", new QFilter[]{qFilter});
            if (!rows.isEmpty()) {
                formShowParameter.setCustomParam("id", rows.get(0).getString("id"));
                formShowParameter.setCustomParam("currenttime", rows.get(0).getString("segmententity.segtime"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String idParam = (String) this.getView().getFormShowParameter().getCustomParam("id");
        //没有找到chunk所在的知识时没有视频可播放
        if (idParam == null) {
            return;
        }
        Long id = Long.parseLong(idParam);
        // currenttime is set together with id in preOpenForm, so it is present whenever id came
        // from there.
        long currentTime = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currenttime"));
        Video video = this.getView().getControl("videoap");
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("knl_corpus", id, "attachmentpanelap");
        // Only the first attachment is used. With none, the video control is left without a new
        // source.
        if (!attachments.isEmpty()) {
            Map<String, Object> map = attachments.get(0);
            video.setSrc((String) map.get("url"));
            video.updateCurrentTime(currentTime);
        }
    }
}
