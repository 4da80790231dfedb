// Stand-in: the listener of uploads.
package kd.bos.form.control.events;

public interface UploadListener {
	default void upload(UploadEvent evt) {
	}

	default void afterUpload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}
}
