// Stand-in: a node of a tree control (a bean, serialised as JSON by the code).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String parentid;
	private String id;
	private String text;
	private String longNumber;
	private boolean isOpened;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		child.setParentid(id);
		children.add(child);
	}

	public void addChildren(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			addChild(n);
		}
	}

	/** The node with the id in this subtree, searched to the depth given. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children == null || depth <= 0) {
			return null;
		}
		for (TreeNode c : children) {
			TreeNode found = c.getTreeNode(nodeId, depth - 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
