// Stand-in: a text field's editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
}
