// Stand-in: the platform's multi-language text, language -> text, zh_CN the default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
	private static final long serialVersionUID = 1L;
	public static final String DEFAULT_LANG = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String text) {
		put(DEFAULT_LANG, text);
	}

	@Override
	public String getDefaultItem() {
		String text = get(DEFAULT_LANG);
		return text != null || isEmpty() ? text : values().iterator().next();
	}

	@Override
	public void setDefaultItem(String text) {
		put(DEFAULT_LANG, text);
	}

	@Override
	public String toString() {
		String text = getDefaultItem();
		return text == null ? "" : text;
	}
}
