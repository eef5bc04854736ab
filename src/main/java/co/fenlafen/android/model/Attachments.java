package co.fenlafen.android.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A post's attachments by id. */
@Data
@NoArgsConstructor
public class Attachments {
	private Map<String, Attachment> map;

	public void remove(Attachment attachment) {
		if (map != null) map.remove(attachment.getId());
	}

	@Data
	@NoArgsConstructor
	public static class Attachment {
		private String id;
		private String name;
		private String url;
		private String mimeType;

		/** What an attachment holds, with the MIME type a picker asks for */
		public enum AttachmentType {
			IMAGE("image/*");

			public final String mimeType;

			AttachmentType(String mimeType) {
				this.mimeType = mimeType;
			}
		}
	}
}
