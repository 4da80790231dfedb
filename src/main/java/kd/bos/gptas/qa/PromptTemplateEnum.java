/*
 * Maps numeric prompt types to template file paths: one QA entry, plus code generation, comment,
 * optimisation and explanation templates for Java (types 1 to 4) and KingScript (types 11 to 14).
 */
package kd.bos.gptas.qa;

public enum PromptTemplateEnum {

    // QA 问答
    QA(0, "prompt/QA.md"),

    // Java 代码相关
    Java_CodeGen(1, "prompt/java/CodeGen.md"),
    Java_CommentGen(2, "prompt/java/CommentGen.md"),
    Java_CodeOptimize(3, "prompt/java/CodeOptimize.md"),
    Java_CodeExplain(4, "prompt/java/CodeExplain.md"),

    // KingScript 代码相关
    KingScript_CodeGen(11, "prompt/kingscript/CodeGen.md"),
    KingScript_CommentGen(12, "prompt/kingscript/CommentGen.md"),
    KingScript_CodeOptimize(13, "prompt/kingscript/CodeOptimize.md"),
    KingScript_CodeExplain(14, "prompt/kingscript/CodeExplain.md");

    private Integer type;

    private String path;

    PromptTemplateEnum(Integer type, String path) {
        this.type = type;
        this.path = path;
    }

    public Integer getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * Searches linearly by type. A null or unknown type matches nothing and falls back to QA
     * rather than returning null.
     */
    public static PromptTemplateEnum fromType(Integer type) {
        for (PromptTemplateEnum template : values()) {
            if (template.getType().equals(type)) {
                return template;
            }
        }
        return QA;
    }
}
