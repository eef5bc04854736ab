// Stand-in for the translate library's task zze (not served): runs a handler's completion work.
package com.google.mlkit.nl.translate.internal;

import com.google.mlkit.common.MlKitException;

import timber.log.Timber;

final class zze implements Runnable {
    private final zzh handler;

    private zze(zzh handler) {
        this.handler = handler;
    }

    static Runnable zza(zzh handler) {
        return new zze(handler);
    }

    @Override
    public void run() {
        try {
            handler.zzb();
        } catch (MlKitException e) {
            Timber.w(e, "Model download completion failed");
        }
    }
}
