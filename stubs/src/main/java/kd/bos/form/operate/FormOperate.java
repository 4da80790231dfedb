// Stand-in: an operation run from a form or list.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
	private String type;

	public FormOperate(String operateKey, String entityId) {
		super(operateKey, entityId);
	}

	/** The operation's type (save, submit, ..., donothing). */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
