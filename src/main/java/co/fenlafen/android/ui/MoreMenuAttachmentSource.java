package co.fenlafen.android.ui;

import co.fenlafen.android.model.Attachments;

/** Where attachments come from, and which kinds a pick offers. */
public class MoreMenuAttachmentSource {

    /** The kinds of attachment a pick offers */
    public static class AttachmentSourceOptions {
        private final Attachments.Attachment.AttachmentType[] types;

        private AttachmentSourceOptions(Attachments.Attachment.AttachmentType[] types) {
            this.types = types;
        }

        /** Offers only these kinds */
        public static AttachmentSourceOptions filter(Attachments.Attachment.AttachmentType... types) {
            return new AttachmentSourceOptions(types);
        }

        /** The MIME types the picker asks for */
        public String[] getMimeTypes() {
            String[] mimeTypes = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                mimeTypes[i] = types[i].mimeType;
            }
            return mimeTypes;
        }
    }
}
