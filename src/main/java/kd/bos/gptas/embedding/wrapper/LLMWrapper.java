package kd.bos.gptas.embedding.wrapper;

import java.lang.reflect.Field;

public class LLMWrapper {
    private Class<?> llmClaz = null;

    /**
     * Loads the class by name on first use and keeps it per instance, so a missing class fails
     * only when a lookup is actually made.
     */
    public Class<?> getLLMClaz() throws ClassNotFoundException {
        if (llmClaz == null) {
            llmClaz = Class.forName("kd.ai.gai.core.enuz.LLM");
        }
        return llmClaz;
    }

    public Object getLLM(String llmType) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Class<?> enumClass = getLLMClaz();
        // getField finds only public fields, so llmType must match a public static constant name
        // exactly; field.get(null) needs it static.
        Field field = enumClass.getField(llmType);
        return field.get(null);
    }
}
