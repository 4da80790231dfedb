/*
 * Shows usage statistics on a dashboard form, reading a behaviour log table on the "log" route and
 * question results on the "sys" route. When a new form is created it draws the user count, the
 * question volume pie, the trend line and the feedback labels for today, plus a data governance
 * pie that has no time filter, and then fills five period listboxes. Clicks on the listboxes map
 * item ids to the codes -1, -7 and -30 and redraw one widget. getStartTime and getEndTime turn
 * these codes into time ranges for the queries, and each bind method refreshes only its own
 * control.
 */
package kd.bos.gptas.dashboard;

import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Acts as listbox click listener for its own form, so that clicks on the listboxes wired in
 * initialize reach listboxClick.
 */
public class DashBoardFormPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, ListboxClickListener {

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
	/**
	 * Series keys for the trend chart. It holds only "qa", so one line is drawn; a new key would
	 * run the same question-count query again and needs its own branches in getPointLineTypeName
	 * and getColorByPointLineType.
	 */
	private static final String[] POINTLINE_TYPE = new String[]{"qa"};
	@SuppressWarnings("unchecked")
	@Override
	public void initialize() {

		// Listeners are registered here, while the items themselves are added later in
		// afterCreateNewData.
		Listbox usercountlistboxap = this.getControl("usercountlistbox");
		usercountlistboxap.addListboxClickListener(this);

		Listbox questionvollistbox = this.getControl("questionvollistbox");
		questionvollistbox.addListboxClickListener(this);

		Listbox webvisitlistbox = this.getControl("webvisitlistbox");
		webvisitlistbox.addListboxClickListener(this);

		Listbox questionTrendListbox = this.getControl("questiontrendlistbox");
		questionTrendListbox.addListboxClickListener(this);

		Listbox feedbacklistboxap = this.getControl("feedbacklistbox");
		feedbacklistboxap.addListboxClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 使用用户根据天，周，月
		this.bindUserCount(-1);
		// 提问量根据天，周，月
		this.bindQuestionVolumn(-1);
		// 提问趋势
		this.bindQaTrend(-1);
		// 用户反馈
		this.bindQaFeedBack(-1);
		// 数据治理
		this.bindDataGover();

		// 使用用户列表
		Listbox usercountlistbox = this.getControl("usercountlistbox");
		// Item ids must match the case labels in listboxClick; the three captions reuse resource
		// keys _0 to _2 across all five lists.
		List<ListboxItem> usercountlistboxItems = new ArrayList<>();
		usercountlistboxItems.add(new ListboxItem("usercountday", ResManager.loadKDString("今天","DashBoardFormPlugin_0", BOS_DEVPORTAL_GPTAS)));
		usercountlistboxItems.add(new ListboxItem("usercountweek", ResManager.loadKDString("本周","DashBoardFormPlugin_1", BOS_DEVPORTAL_GPTAS)));
		usercountlistboxItems.add(new ListboxItem("usercountmonth", ResManager.loadKDString("本月","DashBoardFormPlugin_2", BOS_DEVPORTAL_GPTAS)));
		usercountlistbox.addItems(usercountlistboxItems);
		// 提问量列表
		Listbox questionvollistbox = this.getControl("questionvollistbox");
		List<ListboxItem> questionvollistboxItems = new ArrayList<>();
		questionvollistboxItems.add(new ListboxItem("questionvolday", ResManager.loadKDString("今天","DashBoardFormPlugin_0", BOS_DEVPORTAL_GPTAS)));
		questionvollistboxItems.add(new ListboxItem("questionvolweek", ResManager.loadKDString("本周","DashBoardFormPlugin_1", BOS_DEVPORTAL_GPTAS)));
		questionvollistboxItems.add(new ListboxItem("questionvolmonth", ResManager.loadKDString("本月","DashBoardFormPlugin_2", BOS_DEVPORTAL_GPTAS)));
		questionvollistbox.addItems(questionvollistboxItems);
		// web访问量列表
		Listbox webvisitlistbox = this.getControl("webvisitlistbox");
		// None of the webvisit ids has a case in listboxClick, so clicking them reaches the
		// default branch and changes nothing.
		List<ListboxItem> webvisitlistboxItems = new ArrayList<>();
		webvisitlistboxItems.add(new ListboxItem("webvisitday", ResManager.loadKDString("今天","DashBoardFormPlugin_0", BOS_DEVPORTAL_GPTAS)));
		webvisitlistboxItems.add(new ListboxItem("webvisitweek", ResManager.loadKDString("本周","DashBoardFormPlugin_1", BOS_DEVPORTAL_GPTAS)));
		webvisitlistboxItems.add(new ListboxItem("webvisitmonth", ResManager.loadKDString("本月","DashBoardFormPlugin_2", BOS_DEVPORTAL_GPTAS)));
		webvisitlistbox.addItems(webvisitlistboxItems);
		// 提问次数列表
		Listbox questiontrendlistbox = this.getControl("questiontrendlistbox");
		List<ListboxItem> questiontrendlistboxItems = new ArrayList<>();
		questiontrendlistboxItems.add(new ListboxItem("questiontrendday", ResManager.loadKDString("今天","DashBoardFormPlugin_0", BOS_DEVPORTAL_GPTAS)));
		questiontrendlistboxItems.add(new ListboxItem("questiontrendweek", ResManager.loadKDString("本周","DashBoardFormPlugin_1", BOS_DEVPORTAL_GPTAS)));
		questiontrendlistboxItems.add(new ListboxItem("questiontrendmonth", ResManager.loadKDString("本月","DashBoardFormPlugin_2", BOS_DEVPORTAL_GPTAS)));
		questiontrendlistbox.addItems(questiontrendlistboxItems);
		// 反馈列表
		Listbox feedbacklistbox = this.getControl("feedbacklistbox");
		List<ListboxItem> feedbacklistboxItems = new ArrayList<>();
		feedbacklistboxItems.add(new ListboxItem("feedbackday", ResManager.loadKDString("今天","DashBoardFormPlugin_0", BOS_DEVPORTAL_GPTAS)));
		feedbacklistboxItems.add(new ListboxItem("feedbackweek", ResManager.loadKDString("本周","DashBoardFormPlugin_1", BOS_DEVPORTAL_GPTAS)));
		feedbacklistboxItems.add(new ListboxItem("feedbackmonth", ResManager.loadKDString("本月","DashBoardFormPlugin_2", BOS_DEVPORTAL_GPTAS)));
		feedbacklistbox.addItems(feedbacklistboxItems);

		// One full refresh so that the listbox items just added appear.
		this.getView().updateView();
	}

	@Override
	public void listboxClick(ListboxEvent event) {

		// Codes passed on: -1 is today, -7 is the current week and -30 the current month.
		// getStartTime treats any code other than -1 and -7 as the calendar month, so -30 is not
		// used as a day count.
		switch (event.getItemId()) {
			case "usercountday":
				// 使用用户根据天，周，月
				bindUserCount(-1);
				break;
			case "usercountweek":
				bindUserCount(-7);
				break;
			case "usercountmonth":
				bindUserCount(-30);
				break;
			case "questionvolday":
				// 提问量根据天，周，月
				bindQuestionVolumn(-1);
				break;
			case "questionvolweek":
				bindQuestionVolumn(-7);
				break;
			case "questionvolmonth":
				bindQuestionVolumn(-30);
				break;
			case "questiontrendday":
				// 提问趋势
				bindQaTrend(-1);
				break;
			case "questiontrendweek":
				bindQaTrend(-7);
				break;
			case "questiontrendmonth":
				bindQaTrend(-30);
				break;
			case "feedbackday":
				// 用户反馈
				bindQaFeedBack(-1);
				break;
			case "feedbackweek":
				bindQaFeedBack(-7);
				break;
			case "feedbackmonth":
				bindQaFeedBack(-30);
				break;
			default:

				break;
		}
	}

	/**
	 * 使用用户
	 *
	 * @param day 今天 - 1，本周 - 7，本月 -30
	 */
	private void bindUserCount(int day) {
		// Grouping by fusername makes each group's distinct count 1, so the handler's sum equals
		// the number of distinct names. For example, rows for two names, one appearing twice, give
		// groups 1 and 1, a total of 2. With no rows the total is 0.
		String sql = "SELECT count(DISTINCT(fusername)) FROM t_qa_userbehavior WHERE fopdate >= ?  AND fopdate <= ? GROUP BY fusername";
		// Values fill the two placeholders in order: range start, then range end.
		SqlParameter[] params = {
				new SqlParameter(":fopdate", Types.TIMESTAMP, getStartTime(day)),
				new SqlParameter(":fopdate", Types.TIMESTAMP, getEndTime(day)),
		};
		long userCount = DB.query(DBRoute.of("log"), sql, params, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				long user = 0;
				while (rs.next()) {
					user += rs.getInt(1);
				}
				return user;
			}
		});
		Label userCountLabel = this.getControl("usercount");
		userCountLabel.setText(String.valueOf(userCount));

		// Refreshes only the label, not the whole form.
		this.getView().updateView("usercount");
	}

	/**
	 * 提问量
	 *
	 * @param day 今天 - 1，本周 - 7，本月 -30
	 */
	private void bindQuestionVolumn(int day) {
		Map<String, Integer> questionVolumn = getQuestionVolumn(day);
		bindQuestionVolumnChart(questionVolumn);
	}

	/**
	 * 提问量
	 *
	 * @param day 今天 - 1，本周 - 7，本月 -30
	 * @return map
	 */
	private Map<String, Integer> getQuestionVolumn(int day) {
		// Leaves out feedback operations and keeps user types "1" to "9". A type with no rows in
		// the range is absent from the map, so it gets no pie slice.
		String sql = "select count(fusertype) num,fusertype  FROM t_qa_userbehavior  where fopdate >= ? AND fopdate <= ? AND fopname <> ?  and fusertype in (?,?,?,?,?,?,?,?,?) group by fusertype";
		SqlParameter[] params = {
				new SqlParameter(":fopdate", Types.TIMESTAMP, getStartTime(day)),
				new SqlParameter(":fopdate", Types.TIMESTAMP, getEndTime(day)),
				new SqlParameter(":fopname", Types.VARCHAR, "qaFeedback"),
				new SqlParameter(":fusertype", Types.VARCHAR, "1"),
				new SqlParameter(":fusertype", Types.VARCHAR, "2"),
				new SqlParameter(":fusertype", Types.VARCHAR, "3"),
				new SqlParameter(":fusertype", Types.VARCHAR, "4"),
				new SqlParameter(":fusertype", Types.VARCHAR, "5"),
				new SqlParameter(":fusertype", Types.VARCHAR, "6"),
				new SqlParameter(":fusertype", Types.VARCHAR, "7"),
				new SqlParameter(":fusertype", Types.VARCHAR, "8"),
				new SqlParameter(":fusertype", Types.VARCHAR, "9")
		};
		// Builds a map from the user type string to its row count.
		return DB.query(DBRoute.of("log"), sql, params, resultSet -> {
			Map<String, Integer> ret = new HashMap<>(8);
			while (resultSet.next()) {
				final String usertype = resultSet.getString("fusertype");
				final int num = resultSet.getInt("num");
				ret.put(usertype, num);
			}

			return ret;
		});
	}

	/**
	 * 绑定提问量饼图
	 *
	 * @param result 提问量
	 */
	private void bindQuestionVolumnChart(Map<String, Integer> result) {
		// Adds one slice per user type, with colour and caption from the two helpers. The centre
		// title is the sum of all counts: slices of 5 and 7 give "12".
		PieChart chart = this.getControl("questionvolumn");
		PieSeries series = chart.createSeries(ResManager.loadKDString("用户","DashBoardFormPlugin_3",BOS_DEVPORTAL_GPTAS));
		long totalNum = 0;
		for (Map.Entry<String, Integer> entry : result.entrySet()) {
			int value = entry.getValue();
			totalNum += value;
			String status = entry.getKey();
			String color = getQaVolumnColor(status);
			final String name = getStatusName(status);
			ItemValue itemValue = new ItemValue(name, value);
			if (!StringUtils.isEmpty(color)) {
				itemValue.setColor(color);
			}
			series.addData(itemValue);
		}
		chart.bindData(null);
		series.setRadius("50", "70");
		chart.setShowLegend(true);
		chart.setLegendAlign(XAlign.right, YAlign.center);
		chart.setLegendVertical(true);
		chart.setShowTooltip(true);
		chart.setTitleAlign(XAlign.center, YAlign.center);
		chart.setName(new LocaleString(String.valueOf(totalNum)));
		this.getView().updateView("questionvolumn");
	}

	/**
	 * Counts distinct fip values across the whole table, with no time range, using the same
	 * group-and-sum approach as bindUserCount, and writes the result to model field "totaluser".
	 */
	private void setTotalUser() {
		long totalUserCount = 0;
		String sql = "SELECT count(DISTINCT(fip)) FROM t_qa_userbehavior GROUP BY fip";
		totalUserCount = DB.query(DBRoute.of("log"), sql, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				long userCount = 0;
				while (rs.next()) {
					userCount += rs.getInt(1);
				}
				return userCount;
			}
		});

		this.getModel().setValue("totaluser", totalUserCount);
	}

	private void setDailyVisitCount() {
		long visitCount = 0;
		LocalDate currentDate = LocalDate.now();
		LocalDateTime startTime = currentDate.atStartOfDay();
		LocalDateTime endTime = currentDate.atTime(LocalTime.MAX);
		// Today's range runs from 00:00:00 to 23:59:59, because LocalTime.MAX loses its fraction
		// under this pattern. Both times are formatted into the SQL text rather than bound as
		// parameters.
		String sql = String.format("SELECT count(1) FROM t_qa_userbehavior WHERE fopdate >= '%s'  AND fopdate <= '%s'",
				startTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
				endTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

		// A query that returns no row yields 0. The count goes to model field "dailyvisit".
		visitCount = (Integer) DB.query(DBRoute.of("log"), sql, rs -> {
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
		});

		this.getModel().setValue("dailyvisit", visitCount);
	}

	/**
	 * 提问量绘图颜色
	 *
	 * @param status 状态
	 * @return color
	 */
	private String getQaVolumnColor(String status) {
		// Maps user type codes "1" to "9", and bill status "C", to hex colours for both pie
		// charts. Any other code gets light grey #e5e5e5.
		String color;
		switch (status) {
			// 用户类型：1:金蝶客户、2:金蝶集团、3:交付伙伴、4:金蝶伙伴、5:ISV伙伴、6:其他伙伴、7:院校人员、8:企业人员、9:其他人员
			case "1":
				// 金蝶客户
				color = "#2391FF";
				break;
			case "2":
				// 金蝶集团
				color = "#05C985";
				break;
			case "3":
				color = "#FFC328";
				break;
			case "4":
				color = " #F88D48";
				break;
			case "5":
				color = "#F35352";
				break;
			case "6":
				// 其他合作伙伴
				color = "#8954D4";
				break;
			case "7":
				// 院校人员
				color = "#CE62D6";
				break;
			// "C" reaches this switch from the data governance pie, where keys are bill statuses,
			// and shares its colour with type "8".
			case "C":
			case "8":
				// 已解决 / 企业人员
				color = "#9BCC66";
				break;
			case "9":
				// 其他人员
				color = "#5156B8";
				break;
			default:
				color = "#e5e5e5";
				break;
		}
		return color;
	}

	/**
	 * Returns a localized caption for a code. Any code other than "1" to "9" and "C" falls to the
	 * default, so in the governance pie those statuses are all shown under the unresolved caption.
	 */
	public static String getStatusName(String status) {
		String statusName;
		switch (status) {
			// 用户类型：1:金蝶客户、2:金蝶集团、3:交付伙伴、4:金蝶伙伴、5:ISV伙伴、6:其他伙伴、7:院校人员、8:企业人员、9:其他人员
			case "1":
				// 金蝶客户
				statusName = ResManager.loadKDString("金蝶客户","DashBoardFormPlugin_11",BOS_DEVPORTAL_GPTAS);
				break;
			case "2":
				// 金蝶集团
				statusName = ResManager.loadKDString("金蝶集团","DashBoardFormPlugin_12", BOS_DEVPORTAL_GPTAS);
				break;
			case "3":
				// 交付伙伴
				statusName = ResManager.loadKDString("交付伙伴","DashBoardFormPlugin_13", BOS_DEVPORTAL_GPTAS);
				break;
			case "4":
				// 金蝶伙伴
				statusName = ResManager.loadKDString("金蝶伙伴","DashBoardFormPlugin_14", BOS_DEVPORTAL_GPTAS);
				break;
			case "5":
				// ISV伙伴
				statusName = ResManager.loadKDString("ISV伙伴","DashBoardFormPlugin_15", BOS_DEVPORTAL_GPTAS);
				break;
			case "6":
				// 其他合作伙伴
				statusName = ResManager.loadKDString("其他伙伴","DashBoardFormPlugin_16", BOS_DEVPORTAL_GPTAS);
				break;
			case "7":
				// 院校人员
				statusName = ResManager.loadKDString("院校人员","DashBoardFormPlugin_17",BOS_DEVPORTAL_GPTAS);
				break;
			case "8":
				// 企业人员
				statusName = ResManager.loadKDString("企业人员","DashBoardFormPlugin_18", BOS_DEVPORTAL_GPTAS);
				break;
			case "9":
				// 其他人员
				statusName = ResManager.loadKDString("其他人员","DashBoardFormPlugin_19",BOS_DEVPORTAL_GPTAS);
				break;
			case "C":
				// 已解决
				statusName = ResManager.loadKDString("已解决","DashBoardFormPlugin_20",BOS_DEVPORTAL_GPTAS);
				break;
			default:
				// 未解决
				statusName = ResManager.loadKDString("未解决","DashBoardFormPlugin_21", BOS_DEVPORTAL_GPTAS);
				break;
		}
		return statusName;
	}

	/**
	 * 提问趋势
	 *
	 * @param day 今天 - 1，本周 - 7，本月 -30
	 */
	private void bindQaTrend(int day) {

		List<String> xData = new ArrayList<>(8);
		Map<String, List<Number>> yDatas = new HashMap<>(8);
	
		int xstartIndex;
		int xendIndex;
		int days = 0;
		// Maps each series key to counts keyed by hour of day for code -1, or by day of month for
		// other codes.
		Map<String, Map<Integer, Integer>> map = getPointLineTypeNum(day);


		// For a week or month range the x labels are days of the month, running from the range
		// start up to today.
		if(day == -7 || day == -30){
			String xSuffix = ResManager.loadKDString("日","DashBoardFormPlugin_30", BOS_DEVPORTAL_GPTAS);
			Date startTime = getStartTime(day);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startTime);
			// The day of month of the range start: the Monday of the week, or the 1st of the
			// month.
			xstartIndex = calendar.get(Calendar.DATE);
			// The last day of the start date's month, used when the range wraps into the next
			// month.
			days = calendar.getActualMaximum(Calendar.DATE);
			calendar.setTime(new Date());
			xendIndex = calendar.get(Calendar.DATE);
			map = getPointLineTypeNum(day);
			// Example: a week starting Monday the 29th of a 31-day month, seen on the 2nd, gives
			// labels 29, 30, 31, 1 and 2.
			if (xendIndex < xstartIndex) {
				// 跨本月
				for (int i = xstartIndex; i <= days; i ++) {
					xData.add(i + xSuffix);
				}
				for (int i = 1; i <= xendIndex; i ++) {
					xData.add(i + xSuffix);
				}
			} else {
				// 本月
				for (int i = xstartIndex; i <= xendIndex; i ++) {
					xData.add(i + xSuffix);
				}
			}
		} else {
			// 今天
			String xSuffix = "h";
			Calendar calendar = Calendar.getInstance();
			int hourNow = calendar.get(Calendar.HOUR_OF_DAY);

			xstartIndex = 0;
			xendIndex = hourNow;
			// 遍历所有POINTLINE_TYPE
			for (String pointLineType : POINTLINE_TYPE) {
				Map<Integer, Integer> numMap = map.get(pointLineType);
				List<Number> yList = new ArrayList<>(24);
				for (int i = 0; i <= hourNow; i ++) {
					Integer num = numMap == null ? null : numMap.get(i);
					num =  num == null ? 0 : num;
					yList.add(num);
				}
				yDatas.put(pointLineType, yList);
			}
			for (int i = xstartIndex; i <= xendIndex; i ++) {
				xData.add(i + xSuffix);
			}
		}

		// Builds y values in the same order as the x labels, using 0 for any missing key, so each
		// series has exactly one value per label.
		for (String pointLineType : POINTLINE_TYPE) {
			Map<Integer, Integer> numMap = map.get(pointLineType);
			List<Number> yList = new ArrayList<>(24);
			if (xendIndex < xstartIndex) {
				// 跨本月
				for (int i = xstartIndex; i <= days; i ++) {
					Integer num = numMap == null ? null : numMap.get(i);
					num =  num == null ? 0 : num;
					yList.add(num);
				}
				for (int i = 1; i <= xendIndex; i ++) {
					Integer num = numMap == null ? null : numMap.get(i);
					num =  num == null ? 0 : num;
					yList.add(num);
				}
			} else {
				// 本月
				for (int i = xstartIndex; i <= xendIndex; i ++) {
					Integer num = numMap == null ? null : numMap.get(i);
					num =  num == null ? 0 : num;
					yList.add(num);
				}
			}
			yDatas.put(pointLineType, yList);
		}
		bindQaTrendNumberChart(xData, yDatas);
	}


	/**
	 * Builds a category x axis from the labels and a value y axis, then adds one coloured line per
	 * series key before binding the chart.
	 */
	private void bindQaTrendNumberChart(List<String> xData, Map<String, List<Number>> yDatas) {
		PointLineChart chart = this.getControl("qatrendpointline");
		final Axis xAxis = chart.createXAxis(ResManager.loadKDString("x轴","DashBoardFormPlugin_31",BOS_DEVPORTAL_GPTAS), AxisType.category);
		xAxis.setCategorys(xData);

		Axis yaxis = chart.createYAxis(ResManager.loadKDString("提问数","DashBoardFormPlugin_32",BOS_DEVPORTAL_GPTAS), AxisType.value);
		Map<String,Object> map = new HashMap<>(4);
		// Four padding values passed to the y axis name's text style.
		map.put("padding", new Object[] {3, 4, 5, 100});
		yaxis.setPropValue("nameTextStyle",map);

		for (Map.Entry<String, List<Number>> entry : yDatas.entrySet()) {
			String pointLineType = entry.getKey();
			final LineSeries series = chart.createSeries(getPointLineTypeName(pointLineType));
			// Point order follows the list order, which matches the x categories.
			series.setData(entry.getValue().toArray(new Number[0]));
			series.setColor(getColorByPointLineType(pointLineType));
			series.setLineColor(getColorByPointLineType(pointLineType));
			series.setItemColor(getColorByPointLineType(pointLineType));
		}
		chart.setShowLegend(true);
		chart.setShowTooltip(true);
		chart.setShowTitle(true);
		chart.bindData((BindingContext) null);
	}


	/**
	 * 用户反馈
	 *
	 * @param day 今天 - 1，本周 - 7，本月 -30
	 */
	private void bindQaFeedBack(int day) {
		// Fills three labels from counts per ftype: "B" like, "C" dislike and "A" not matched. A
		// type with no rows in the range shows 0.
		Map<String, Integer> feedBackMap = getQaFeedBackNum(day);
		// 点赞
		Integer like = feedBackMap.get("B");
		Label likeLabel = this.getControl("like");
		if (like != null) {
			likeLabel.setText(String.valueOf(like));
		} else {
			likeLabel.setText(String.valueOf(0));
		}
		// 点踩
		Integer tap = feedBackMap.get("C");
		Label tapLabel = this.getControl("tap");
		if (tap != null) {
			tapLabel.setText(String.valueOf(tap));
		} else {
			tapLabel.setText(String.valueOf(0));
		}
		// 不匹配
		Integer notMatch = feedBackMap.get("A");
		Label notmatchLabel = this.getControl("notmatch");
		if (notMatch != null) {
			notmatchLabel.setText(String.valueOf(notMatch));
		} else {
			notmatchLabel.setText(String.valueOf(0));
		}

		this.getView().updateView("like");
		this.getView().updateView("tap");
		this.getView().updateView("notmatch");
	}

	private Map<String, Integer> getQaFeedBackNum(int day) {
		// Counts results per ftype created within the range, read from the "sys" route.
		String sql = "select count(ftype) num, ftype  FROM t_knl_qaresult  where fcreatetime >= ? AND fcreatetime <= ? group by ftype";
		SqlParameter[] params = {
				new SqlParameter(":fcreatetime", Types.TIMESTAMP, getStartTime(day)),
				new SqlParameter(":fcreatetime", Types.TIMESTAMP, getEndTime(day))
		};
		return DB.query(DBRoute.of("sys"), sql, params, resultSet -> {
			Map<String, Integer> ret = new HashMap<>(8);
			while (resultSet.next()) {
				final String type = resultSet.getString("ftype");
				final int num = resultSet.getInt("num");
				ret.put(type, num);
			}
			return ret;
		});
	}


	/**
	 * Returns an empty name for any key other than "qa".
	 */
	private String getPointLineTypeName(String pointLine) {

		String typeName = "";

		if ("qa".equals(pointLine)){
			typeName = ResManager.loadKDString("提问量","DashBoardFormPlugin_33",BOS_DEVPORTAL_GPTAS);
		}
		return typeName;
	}

	/**
	 * Keys other than "qa" get the green default colour.
	 */
	private String getColorByPointLineType(String pointLineType) {
		String color = "#73d13d";
		if ("qa".equals(pointLineType)) {
			color = "#1890FF";
		} 
		return color;
	}


	/**
	 * Each key runs getQuestionCount with the same code, so every series receives identical
	 * counts.
	 */
	public static Map<String, Map<Integer, Integer>> getPointLineTypeNum(int day) {
		Map<String, Map<Integer, Integer>> result = new HashMap<>(8);
		for (String pointLineType : POINTLINE_TYPE) {
			Map<Integer, Integer> map = getQuestionCount(day);
			result.put(pointLineType, map);
		}

		return result;
	}

	/**
	 * 绑定数据治理饼图
	 */
	private void bindDataGover() {
		Map<String, Integer> statusMap = getGoverData();
		bindDataGoverChart(statusMap);
	}

	/**
	 * 绑定数据治理饼图
	 *
	 * @param result 各单据状态数量
	 */
	private void bindDataGoverChart(Map<String, Integer> result) {
		// One slice per bill status. The title shows the resolved share.
		PieChart chart = this.getControl("datagover");
		PieSeries series = chart.createSeries(ResManager.loadKDString("数据治理","DashBoardFormPlugin_34", BOS_DEVPORTAL_GPTAS));
		long totalNum = 0;
		// Kept as a float so the percentage keeps its fraction until the format rounds it.
		float handledNum = 0;
		for (Map.Entry<String, Integer> entry : result.entrySet()) {
			int value = entry.getValue();
			totalNum += value;
			String status = entry.getKey();
			// Only status "C" counts as handled.
			if ("C".equals(status)) {
				handledNum += value;
			}
			String color = getQaVolumnColor(status);
			final String name = getStatusName(status);
			ItemValue itemValue = new ItemValue(name, value);
			if (!StringUtils.isEmpty(color)) {
				itemValue.setColor(color);
			}
			series.addData(itemValue);
		}
		chart.bindData(null);
		series.setRadius("50", "70");
		chart.setShowLegend(true);
		chart.setLegendAlign(XAlign.right, YAlign.center);
		chart.setLegendVertical(true);
		chart.setShowTooltip(true);
		chart.setTitleAlign(XAlign.center, YAlign.center);
		// The title is the share of status C in percent, rounded with no decimals. For example, 3
		// of 12 gives 25%. With no rows the title shows 0%.
		chart.setName(new LocaleString(String.format(ResManager.loadKDString("已解决%.0f%%","DashBoardFormPlugin_22",BOS_DEVPORTAL_GPTAS), (totalNum == 0 ? 0 : handledNum * 100 / totalNum))));
		this.getView().updateView("datagover");
	}

	/**
	 * 获取治理数据
	 *
	 * @return map
	 */
	private Map<String, Integer> getGoverData() {
		// Covers all time, with no range. It counts results of ftype "A" or "C" per bill status
		// and passes no parameters.
		String sql = "SELECT count(fbillstatus) num,fbillstatus FROM t_knl_qaresult WHERE ftype IN ('A','C') GROUP BY fbillstatus";
		return DB.query(DBRoute.of("sys"), sql, null, resultSet -> {
			Map<String, Integer> ret = new HashMap<>(8);
			while (resultSet.next()) {
				final String billstatus = resultSet.getString("fbillstatus");
				final int num = resultSet.getInt("num");
				ret.put(billstatus, num);
			}
			return ret;
		});
	}

	/**
	 * 当前时间的小时数 ( 0 ~ 23)
	 *
	 * @return hour
	 */
	private static int getNowHour() {
		Calendar calendar = Calendar.getInstance();
		// Uses the default time zone.
		return calendar.get(Calendar.HOUR_OF_DAY);
	}


	/**
	 * 当前时星期几 ( 1 ~ 7)
	 *
	 * @return day
	 */
	private static int getNowDayOfWeek() {
		Calendar calendar = Calendar.getInstance();
		// Uses Calendar numbering, from SUNDAY = 1 to SATURDAY = 7.
		return calendar.get(Calendar.DAY_OF_WEEK);
	}


	/**
	 * 当前时几号
	 *
	 * @return day
	 */
	private static int getNowDayOfMonth() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DAY_OF_MONTH);
	}



	/**
	 * 获取提问量
	 *
	 * @param day 今天 - 1，本周 - 7，本月 -30
	 * @return map
	 */
	private static Map<Integer, Integer> getQuestionCount(int day) {
		// Fetches each matching timestamp and buckets the rows in Java rather than grouping them
		// in SQL.
		String sql = "select fopdate  FROM t_qa_userbehavior  where fopdate >= ? AND fopdate <= ? AND fopname <> 'qaFeedback'";
		SqlParameter[] params = {
				new SqlParameter(":fopdate", Types.TIMESTAMP, getStartTime(day)),
				new SqlParameter(":fopdate", Types.TIMESTAMP, getEndTime(day))
		};
		return DB.query(DBRoute.of("log"), sql, params, resultSet -> {
			Map<Integer, Integer> ret = new HashMap<>(8);
			// 初始化
			// 从0到当前hour 或 day
			int lastIndex;
			// Pre-fills zeros so that periods with no rows still plot as 0: hours 0 to the current
			// hour for today, otherwise days 1 to today's day of month.
			if (day == -1) {
				lastIndex = getNowHour();
				for (int i = 0; i <= lastIndex; i ++) {
					ret.put(i, 0);
				}
			} else {
				lastIndex = getNowDayOfMonth();
				for (int i = 0; i <= lastIndex; i ++) {
					// 日期从1号开始
					if (i != 0) {
						ret.put(i, 0);
					}
				}
			}

			// Text that does not start with this pattern makes parse throw ParseException out of
			// the handler.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			while (resultSet.next()) {
				final String opdate = resultSet.getString("fopdate");
				Date rqDate = simpleDateFormat.parse(opdate);
				int index;
				if (day == -1) {
					// Local hour (0 to 23) for today, otherwise day of month. In a week that
					// crosses months, days of the previous month such as 30 become keys that the
					// wrap loop in bindQaTrend reads.
					index = rqDate.getHours();
				} else {
					index = rqDate.getDate();
				}
				// Increments the bucket: three rows at 09:xx give key 9 the value 3, including on
				// top of a pre-filled 0.
				ret.compute(index, (k, num) -> num == null ? 1 : num + 1);
			}

			return ret;
		});
	}

	/**
	 * 获取起始时间
	 */
	private static Date getStartTime(int day) {
		// For today the start is local midnight.
		if (day == -1) {
			return DateUtils.addDays(getBaseToday(), 0);
		}
		// -7 asks KDDateUtils for the week start with Calendar.MONDAY as the first weekday; every
		// other code asks for the month start.
		return day == -7 ? KDDateUtils.getTheWeekStart(0, getBaseToday(), Calendar.MONDAY) : KDDateUtils.getTheMonthStart(0, getBaseToday());
	}

	/**
	 * 获取结束时间
	 */
	private static Date getEndTime(int day) {
		if (day == -1) {
			// Today's range ends at the next midnight, which the queries compare with <=.
			return DateUtils.addDays(getBaseToday(), 1);
		}
		return day == -7 ? KDDateUtils.getTheWeekEnd(0, getBaseToday(), Calendar.MONDAY) : KDDateUtils.getTheMonthEnd(0, getBaseToday());
	}

	private static Date getBaseToday() {
		// Truncates the current time to local midnight; it is the base for every range.
		return DateUtils.truncate(new Date(), Calendar.DATE);
	}


}
