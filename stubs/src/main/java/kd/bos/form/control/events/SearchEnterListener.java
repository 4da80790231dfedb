// Stand-in: the listener of searches.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	void search(SearchEnterEvent evt);
}
