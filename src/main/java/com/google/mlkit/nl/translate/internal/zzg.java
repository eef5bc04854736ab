/*
 * Builds a zzh for a given TranslateRemoteModel. It holds the shared ML Kit context, Android
 * context, model store, download config, file helper and preference manager. zza combines these
 * with per-model pieces: a registry looked up from the model's name, a RemoteModelFileManager and
 * the system DownloadManager.
 */
package com.google.mlkit.nl.translate.internal;

import android.app.DownloadManager;
import android.content.Context;

import com.google.android.gms.internal.mlkit_translate.zzml;
import com.google.android.gms.internal.mlkit_translate.zzmm;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.common.sdkinternal.model.RemoteModelFileManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

public final class zzg {
    private final MlKitContext mlKitContext;
    private final Context context;
    private final zzp modelStore;
    private final zzad modelDownloadConfig;
    private final ModelFileHelper modelFileHelper;
    private final SharedPrefManager sharedPrefManager;

    public zzg(MlKitContext mlKitContext, Context context, zzp modelStore, zzad modelDownloadConfig, ModelFileHelper modelFileHelper, SharedPrefManager sharedPrefManager) {
        this.mlKitContext = mlKitContext;
        this.context = context;
        this.modelStore = modelStore;
        this.modelDownloadConfig = modelDownloadConfig;
        this.modelFileHelper = modelFileHelper;
        this.sharedPrefManager = sharedPrefManager;
    }

    /**
     * Each call creates fresh per-model objects. A name with fewer than two parts makes parts[1]
     * throw ArrayIndexOutOfBoundsException, and any parts after the second are ignored.
     */
    public final zzh zza(TranslateRemoteModel model) {
        // The persisted model name holds two parts joined by "_"
        String[] parts = model.getUniqueModelNameForPersist().split("_");
        zzml builder = zzmm.zza();
        // The first and second name parts go into the builder's zza and zzb, and the built zzmm is
        // the key for modelStore's registry lookup.
        builder.zza(parts[0]);
        builder.zzb(parts[1]);
        zzq registry = modelStore.zza((zzmm) builder.zzs());
        // The same registry goes in both directly and wrapped in zzr.
        return new zzh(mlKitContext, context,
                new RemoteModelFileManager(mlKitContext, model, null, modelFileHelper, new zzae(mlKitContext, zzaa.zzb(model.getLanguage()))), model,
                modelDownloadConfig, registry, new zzr(registry), (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE), modelFileHelper, sharedPrefManager, new zzb());
    }
}
