// Stand-in for the translate library's model download handler zzh (not served).
package com.google.mlkit.nl.translate.internal;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.common.sdkinternal.model.RemoteModelFileManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.io.File;
import java.io.IOException;

/** Watches one model's download and, once it is complete, moves the file into place. */
public class zzh {
    final MlKitContext mlKitContext;
    final Context context;
    final RemoteModelFileManager fileManager;
    final TranslateRemoteModel model;
    final zzad config;
    final zzq registry;
    final zzr registryRef;
    final DownloadManager downloadManager;
    final ModelFileHelper fileHelper;
    final SharedPrefManager prefs;
    final zzb helper;

    public zzh(MlKitContext mlKitContext, Context context, RemoteModelFileManager fileManager, TranslateRemoteModel model,
               zzad config, zzq registry, zzr registryRef, DownloadManager downloadManager, ModelFileHelper fileHelper,
               SharedPrefManager prefs, zzb helper) {
        this.mlKitContext = mlKitContext;
        this.context = context;
        this.fileManager = fileManager;
        this.model = model;
        this.config = config;
        this.registry = registry;
        this.registryRef = registryRef;
        this.downloadManager = downloadManager;
        this.fileHelper = fileHelper;
        this.prefs = prefs;
        this.helper = helper;
    }

    /** Listens for the system's download-complete broadcast. */
    public void zza() {
        context.registerReceiver(new zzf(this, this), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /** Completion work: moves a successful download into the model folder and clears the downloading info. */
    void zzb() throws MlKitException {
        Long id = prefs.getDownloadingModelId(model);
        if (id == null) {
            return;
        }
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                String path = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                try (ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY)) {
                    fileManager.moveModelToPrivateFolder(file, prefs.getDownloadingModelHash(model), model);
                } catch (IOException e) {
                    throw new MlKitException("Could not read the downloaded model", MlKitException.INTERNAL, e);
                }
            }
        }
        prefs.clearDownloadingModelInfo(model);
    }
}
