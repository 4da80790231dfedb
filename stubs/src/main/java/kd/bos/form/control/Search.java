// Stand-in: a search box.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	public void addEnterListener(SearchEnterListener listener) {
		addListener(listener);
	}
}
