// Stand-in: the event in which a list plug-in gives the list its data provider.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private ListDataProvider provider;

	public BeforeCreateListDataProviderArgs(Object source) {
		super(source);
	}

	public ListDataProvider getListDataProvider() {
		return provider;
	}

	public void setListDataProvider(ListDataProvider provider) {
		this.provider = provider;
	}
}
