// Stand-in: how the platform shows a form; the console opens every form as the current page.
package kd.bos.form;

public enum ShowType {
	Default, Modal, MainNewTabPage, NewTabPage, IFrame, InContainer, NonModal, Floating
}
