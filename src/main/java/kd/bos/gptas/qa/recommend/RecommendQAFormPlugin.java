/*
 * Backs the follow-up question form. It shows up to three recommended questions in labels labelap1
 * to labelap3, and when a setqa operation fires it starts a process with the chosen question as
 * input. initialize parses the actionparams custom parameter into faqList, and afterBindData fills
 * the labels from it. The page cache carries each label's text, plus the indexes shown last under
 * lastfill, between requests. beforeDoOperation reads a label's text from that cache and finds the
 * gai_process record by the proccess number before calling GaiService.
 */
package kd.bos.gptas.qa.recommend;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class RecommendQAFormPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(RecommendQAFormPlugin.class);
	/**
	 * Filled once per plugin instance by initialize; fillFAQList picks entries from it by index.
	 */
	private final List<String> faqList = new ArrayList<>();

	@Override
	public void initialize() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object actionObj = showParameter.getCustomParam("actionparams");
		// Without a string actionparams, faqList stays empty and no label is filled.
		if (actionObj instanceof String) {
			@SuppressWarnings("unchecked")
			Map<String, String> actionParams = (Map<String, String>) SerializationUtils.fromJsonString((String) actionObj,
					Map.class);
			String questions = actionParams.get("recommend.question");
			@SuppressWarnings("unchecked")
			List<String> questionList = (List<String>) SerializationUtils.fromJsonString(questions, List.class);
			this.faqList.addAll(questionList);
			logger.info("RecommendQAFormPlugin.initialize answer" + actionObj);

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		fillFAQList();
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		logger.info(
				"RecommendQAFormPlugin.beforeDoOperation source" + source.getOperateKey() + "  type is" + source.getType());
		// Operation keys look like setqa1 to setqa3, and the digits after the five-character
		// prefix select the label; for example, setqa2 reads the cached text of labelap2.
		if (source.getOperateKey().startsWith("setqa")) {
			int index = Integer.parseInt(source.getOperateKey().substring(5));
			String text = this.getView().getPageCache().get("labelap" + index);
			logger.info("RecommendQAFormPlugin.beforeDoOperation  index" + index + " text is" + text);
			// 调用GaiService启动流程
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> actionParams = (Map<String, String>) SerializationUtils
						.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("actionparams"), Map.class);
				logger.info("RecommendQAFormPlugin.beforeDoOperation actionParams is" + SerializationUtils.toJsonString(actionParams));
				String processNumber = actionParams.get("proccess");

				final QFilter[] filters = { new QFilter("number", "=", processNumber) };
				// When no process matches the number, only an error is logged and nothing starts.
				final DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache("gai_process", filters);
				if (process != null) {
					String designerPageId = actionParams.get("ROOT_PAGE_ID");
					long processId = process.getLong("id");
					Map<String, String> startParams = new HashMap();
					startParams.put("input", text);
					// 服务端不支持四参数方法时改用三参数调用
					try {
						DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "startProcessInSideBar",
								new Object[] { processId, designerPageId, startParams, text });
					} catch (final RuntimeException e2) {
						// Walks the cause chain, and on a NoSuchMethodException retries with three
						// arguments. Otherwise cause ends as null and the original exception is
						// rethrown, to be caught and logged by the outer catch.
						Throwable cause = e2.getCause();
						while (cause != null) {
							if (cause instanceof NoSuchMethodException) {
								DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "startProcessInSideBar",
										new Object[] { processId, designerPageId, startParams });
								break;
							}
							cause = cause.getCause();
						}
						if (cause == null) {
							throw e2;
						}
					}
				} else {
					logger.error("GaiService.startProcessInSideBar error, {} process not exists.", processNumber);
				}
			} catch (Exception e1) {
				// Any failure in this branch is logged rather than propagated, so the operation
				// itself continues.
				logger.error("GaiService.startProcessInSideBar error", e1);
			}
		}
	}

	private void fillFAQList() {
		// lastfill holds the comma-joined indexes shown last time. On the first fill, a
		// three-element array of nulls excludes nothing.
		String lastFill = this.getView().getPageCache().get("lastfill");
		String[] excludes;
		if (StringUtils.isNotBlank(lastFill)) {
			excludes = lastFill.split(",");
		} else {
			excludes = new String[3];
		}
		// Draws min(3, size) distinct indexes in [0, size). With six questions and lastfill 0,1,2,
		// only 3, 4 and 5 can be drawn; with five questions, 5 − 3 < 3, so the exclusions are
		// ignored.
		int[] indexes = getRandomNum(Math.min(3, this.faqList.size()), 0, this.faqList.size(), excludes);

		for (int i = 0; i < indexes.length; ++i) {
			Label label = (Label) this.getControl("labelap" + (i + 1));
			String text = this.faqList.get(indexes[i]);
			this.getView().getPageCache().put(label.getKey(), text);
			label.setText(text);
			// excludes is overwritten slot by slot with the indexes just shown, so the next fill
			// avoids them.
			excludes[i] = String.valueOf(indexes[i]);
		}

		this.getView().getPageCache().put("lastfill", String.join(",", excludes));
	}

	/**
	 * Draws random ints until size distinct values are collected. Scaling by max then adding min
	 * gives [min, min + max), which is [0, max) as called here. The loop ends only because callers
	 * pass size no larger than max.
	 */
	private int[] getRandomNum(int size, int min, int max, String[] excludes) {
		Set<Integer> uniqueNumbers = new HashSet(16);

		while (uniqueNumbers.size() < size) {
			int n = (int) (Math.random() * max + min);
			boolean excluded = false;
			for (String exclude : excludes) {
				if (String.valueOf(n).equals(exclude)) {
					excluded = true;
				}
			}
			// Indexes shown last time are skipped only while enough others remain to fill every label.
			if (!excluded || max - excludes.length < size) {
				uniqueNumbers.add(n);
			}
		}

		int[] numArray = new int[size];
		int index = 0;

		// The order comes from HashSet iteration, so labels are filled in hash order rather than
		// draw order.
		for (Integer number : uniqueNumbers) {
			numArray[index++] = number;
		}

		return numArray;
	}
}
