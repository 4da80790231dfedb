// Stand-in: a designer element class (its superclass chain is what the code walks).
package kd.bos.metadata.form.control;

public class LabelAp extends ControlAp {
}
