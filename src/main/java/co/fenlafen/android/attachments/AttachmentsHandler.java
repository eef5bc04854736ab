package co.fenlafen.android.attachments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.fenlafen.android.model.Attachments;
import co.fenlafen.android.model.UserProfile;
import co.fenlafen.android.ui.BaseActivity;
import co.fenlafen.android.ui.MoreMenuAttachmentSource;

/**
 * Picks an attachment through the system picker and hands it back with its URL (the picked content URI).
 * The activity must pass on its onActivityResult and onRequestPermissionsResult calls.
 */
public class AttachmentsHandler {

    public interface OnAttachmentListener {
        /** The picked attachment; null when the picker answered without one */
        void onAttachment(@Nullable Attachments.Attachment attachment);
    }

    static final int REQUEST_PICK = 0x5a1;
    static final int REQUEST_READ_PERMISSION = 0x5a2;

    private final BaseActivity activity;
    private UserProfile owner;
    private OnAttachmentListener listener;
    private MoreMenuAttachmentSource.AttachmentSourceOptions options;

    public AttachmentsHandler(BaseActivity activity) {
        this.activity = activity;
    }

    /** The images a picked URL points to stay readable later (the picker's grant ends with the screen) */
    private static String readPermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** Starts a pick for the owner of the attachment; the listener gets what is picked */
    public void setup(UserProfile owner, OnAttachmentListener listener, MoreMenuAttachmentSource.AttachmentSourceOptions options) {
        this.owner = owner;
        this.listener = listener;
        this.options = options;
        if (ContextCompat.checkSelfPermission(activity, readPermission()) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{readPermission()}, REQUEST_READ_PERMISSION);
        } else {
            pick();
        }
    }

    private void pick() {
        String[] mimeTypes = options.getMimeTypes();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        try {
            activity.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            listener.onAttachment(null);
        }
    }

    /** The picker itself needs no permission: the pick goes on whatever the answer */
    public void onRequestPermissionsResult(int requestCode) {
        if (requestCode == REQUEST_READ_PERMISSION && listener != null) {
            pick();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_PICK || listener == null || resultCode != Activity.RESULT_OK) {
            return; // not ours, or cancelled
        }
        Uri uri = data == null ? null : data.getData();
        Attachments.Attachment attachment = null;
        if (uri != null) {
            attachment = new Attachments.Attachment();
            attachment.setId(owner.getLevel1Id() + "-" + System.currentTimeMillis());
            attachment.setName(uri.getLastPathSegment());
            attachment.setUrl(uri.toString());
            attachment.setMimeType(activity.getContentResolver().getType(uri));
        }
        listener.onAttachment(attachment);
    }
}
