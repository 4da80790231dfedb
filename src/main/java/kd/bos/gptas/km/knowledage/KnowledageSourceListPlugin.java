/*
 * Hides the two developer-community sources from the knowledge source list by excluding their
 * numbers.
 */
package kd.bos.gptas.km.knowledage;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 知识来源列表插件，过滤掉开发者社区来源
 */
public class KnowledageSourceListPlugin extends AbstractListPlugin {

	public void setFilter(SetFilterEvent e) {
		Set<String> community = new HashSet<>();
		community.add("developer_community_article");
		community.add("developer_community_qa");
		// The "not in" condition is added on every query of the list, so these two numbers never
		// appear.
		e.addCustomQFilter(new QFilter("number", "not in", community));
	}
}
