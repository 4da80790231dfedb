// Stand-in: the tree of a tree list, with the filters of its nodes.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface ITreeModel {
	List<QFilter> getTreeFilter();
}
