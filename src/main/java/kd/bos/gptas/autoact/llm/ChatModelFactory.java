package kd.bos.gptas.autoact.llm;

/** Found with java.util.ServiceLoader (META-INF/services/kd.bos.gptas.autoact.llm.ChatModelFactory); the first one is used. */
public interface ChatModelFactory {
	ChatModel createDefaultModel();

	/**
	 * Builds a model by the given name, unlike createDefaultModel.
	 */
	ChatModel createModel(String chatModelName);
}
