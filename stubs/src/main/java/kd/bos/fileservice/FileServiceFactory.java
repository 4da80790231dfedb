// Stand-in: the platform's file service factory.
package kd.bos.fileservice;

public final class FileServiceFactory {
	private static final FileService ATTACHMENTS = new FileService();

	private FileServiceFactory() {
	}

	public static FileService getAttachmentFileService() {
		return ATTACHMENTS;
	}
}
