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
    private final MlKitContext zza;
    private final Context zzb;
    private final zzp zzc;
    private final zzad zzd;
    private final ModelFileHelper zze;
    private final SharedPrefManager zzf;

    public zzg(MlKitContext mlKitContext, Context context, zzp modelStore, zzad modelDownloadConfig, ModelFileHelper modelFileHelper, SharedPrefManager sharedPrefManager) {
        this.zza = mlKitContext;
        this.zzb = context;
        this.zzc = modelStore;
        this.zzd = modelDownloadConfig;
        this.zze = modelFileHelper;
        this.zzf = sharedPrefManager;
    }

    /**
     * Builds a new zzh on every call; only the injected collaborators are shared between results.
     */
    public final zzh zza(TranslateRemoteModel model) {
        zzp modelStore = this.zzc;
        // The persisted model name holds two parts joined by "_"
        String[] parts = model.getUniqueModelNameForPersist().split("_");
        zzml builder = zzmm.zza();
        // A name without "_" gives a one-element array, so reading parts[1] throws
        // ArrayIndexOutOfBoundsException.
        builder.zza(parts[0]);
        builder.zzb(parts[1]);
        zzq registry = modelStore.zza((zzmm) builder.zzs());
        MlKitContext mlKitContext;
        // "download" is the DOWNLOAD_SERVICE name, so the cast yields the system DownloadManager.
        // The same registry goes in both directly and wrapped in zzr.
        return new zzh(mlKitContext = this.zza, zzb,
                new RemoteModelFileManager(mlKitContext, model, null, zze, new zzae(mlKitContext, zzaa.zzb(model.getLanguage()))), model,
                zzd, registry, new zzr(registry), (DownloadManager) zzb.getSystemService("download"), zze, zzf, new zzb());
    }
}
