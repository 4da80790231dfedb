// Stand-in: the platform's data binding context (the charts are bound without one).
package kd.bos.form;

public class BindingContext {
}
