/*
 * Puts CustomCSSAction behind an agent. invokeAction builds an Agent proxy from
 * ./CustomCSSAgent.json, passes the incoming params as the context variable actionpara, and
 * returns the reply to params input as result. AgentAction's getDom and setCss read actionpara
 * back, take PAGE_ID from it and call CustomCSSAction with GETDOM or SETCSS.
 */
package kd.bos.gptas.customcss;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;

public class CustomCSSAgentAction implements IGPTFormAction {

    public static class AgentAction {
        AgentContext context;

        public AgentAction(AgentContext context) {
            this.context = context;
        }

        /**
         * The agent's message becomes the number parameter, which GETDOM accepts as a bare key or
         * a JSON object; every other actionpara entry, such as controlIds, is passed through
         * unchanged.
         */
        public String getDom(String msg) {
            CustomCSSAction action = new CustomCSSAction();
            Map<String, String> map = (Map<String, String>) context.getContextVarProvider().get("actionpara");
            String pageId = map.get("PAGE_ID");
            Map<String, String> actionMap = new HashMap<>();
            actionMap.putAll(map);
            actionMap.put("number", msg);
            Map<String, String> result = action.invokeAction(pageId, "GETDOM", actionMap);
            return result.get("result");
        }


        public String setCss(String json) {
            CustomCSSAction action = new CustomCSSAction();
            Map<String, String> map = (Map<String, String>) context.getContextVarProvider().get("actionpara");
            String pageId = map.get("PAGE_ID");
            Map<String, String> actionMap = new HashMap<>();
            actionMap.putAll(map);
            // The agent's JSON is passed as result, from which SETCSS reads number and css.
            actionMap.put("result", json);
            Map<String, String> result = action.invokeAction(pageId, "SETCSS", actionMap);
            return result.get("result");
        }

    }

    @kd.bos.gptas.autoact.def.Agent("./CustomCSSAgent.json")
    public interface Agent {
        String setStyle(String input);
    }

    @Override
    public Map<String, String> invokeAction(String pageID, String action, Map<String, String> params) {

        Map<String, Object> map = new HashMap<>(16);
        map.put("actionpara", params);
        Agent agent = Agents.builder(Agent.class, map).build();

        String reply = agent.setStyle(params.get("input"));
        Map<String, String> result = new HashMap<>(16);
        result.put("result", reply);
        return result;
    }
}
