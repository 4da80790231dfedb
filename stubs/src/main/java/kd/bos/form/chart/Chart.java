// Stand-in: a chart control: its name, and the series created since the last bindData, which
// bindData shows (replacing those shown before); `show` prints them.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public abstract class Chart extends Control {
	private LocaleString name;
	private List<Object> series = new ArrayList<>();
	private List<Object> shown = new ArrayList<>();

	protected <T> T add(T s) {
		series.add(s);
		return s;
	}

	public void bindData(BindingContext context) {
		shown = series;
		series = new ArrayList<>();
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setShowLegend(boolean show) {
	}

	public void setShowTooltip(boolean show) {
	}

	@Override
	public void describe(List<String> lines) {
		if (name != null) {
			lines.add(key + ".name: " + name);
		}
		for (Object s : shown) {
			lines.add(key + " series " + s);
		}
	}
}
