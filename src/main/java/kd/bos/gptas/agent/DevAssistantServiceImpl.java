/*
 * Builds an assistant by its number with no session id, so one is generated, and sends it the user
 * input.
 */
package kd.bos.gptas.agent;

import kd.bos.gpt.api.DevAssistantService;

public class DevAssistantServiceImpl implements DevAssistantService {
    @Override
    public Object process(String assistantNumber, String userInput) {
        AssistantBuilder.Assistant assistantAgent = AssistantBuilder.create(assistantNumber, null);
        return assistantAgent.call(userInput);
    }
}
