package kd.bos.gptas.autoact.prompt.loader;

/**
 * Loads an agent definition by resource name, found with java.util.ServiceLoader
 * (META-INF/services/kd.bos.gptas.autoact.prompt.loader.PromptLoader). Returns null to let the next loader try.
 */
public interface PromptLoader {
	/**
	 * Both arguments are passed in unchanged; a null result means this loader has nothing.
	 */
	String loadAlternative(String resource, String suffixName);
}
