// Stand-in: the platform's developer assistant service interface, which the project implements.
package kd.bos.gpt.api;

public interface DevAssistantService {
	Object process(String assistantNumber, String userInput);
}
