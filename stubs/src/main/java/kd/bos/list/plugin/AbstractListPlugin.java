// Stand-in: the platform's list plug-in base.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
	public void setFilter(SetFilterEvent e) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

	public void beforeExportFile(BeforeExportFileEvent e) {
	}
}
