// Stand-in: the platform's tree list plug-in base.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.list.ITreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
	public void initializeTree(EventObject e) {
	}

	public ITreeModel getTreeModel() {
		return (ITreeModel) getView();
	}
}
