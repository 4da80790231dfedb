// Stand-in: a chart axis: its categories.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class Axis {
	private List<String> categorys = new ArrayList<>();

	public void setCategorys(List<String> categorys) {
		this.categorys = categorys;
	}

	public List<String> getCategorys() {
		return categorys;
	}

	public void setPropValue(String name, Object value) {
	}
}
