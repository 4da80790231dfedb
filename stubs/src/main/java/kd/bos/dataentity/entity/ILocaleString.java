// Stand-in: the platform's multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String getDefaultItem();

	void setDefaultItem(String text);
}
