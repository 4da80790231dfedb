package kd.bos.gptas.embedding.wrapper;

import java.lang.reflect.Field;

public class LLMWrapper {
    private Class<?> enumllmClaz = null;

    /**
     * Loads the class by name on first use and keeps it per instance, so a missing class fails
     * only when a lookup is actually made.
     */
    public Class<?> getLLMClaz() throws ClassNotFoundException {
        if (enumllmClaz == null) {
            enumllmClaz = Class.forName("kd.ai.gai.core.enuz.LLM");
        }
        return enumllmClaz;
    }

    public Object getLLM(String LLMType) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Class<?> enumClass = getLLMClaz();
        // getField finds only public fields, so LLMType must match a public static constant name
        // exactly; field.get(null) needs it static.
        Field field = enumClass.getField(LLMType);
        return field.get(null);
    }
}
