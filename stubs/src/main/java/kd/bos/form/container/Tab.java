// Stand-in: a tab container; activating a page makes the client select it, which the form hears.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import standin.form.FormView;

public class Tab extends Control {
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		addListener(listener);
	}

	public String getCurrentTab() {
		return currentTab;
	}

	/** Used by the stand-in form engine when the user selects a page. */
	public void setCurrentTab(String tab) {
		currentTab = tab;
	}

	public void activeTab(String tab) {
		currentTab = tab;
		((FormView) view).later(() -> ((FormView) view).selectTab(key, tab));
	}

	@Override
	public void describe(List<String> lines) {
		lines.add(key + ".current: " + currentTab);
	}
}
