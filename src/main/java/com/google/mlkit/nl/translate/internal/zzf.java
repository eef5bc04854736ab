/*
 * Broadcast receiver that, on any received intent, schedules work for its stored zzh.
 */
package com.google.mlkit.nl.translate.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.mlkit.common.sdkinternal.MLTaskExecutor;

final class zzf extends BroadcastReceiver {
    final zzh translator;

    zzf(zzh outer, zzh translator) {
        this.translator = translator;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The zze.zza runnable goes to the ML Kit task executor's handler rather than running
        // inside onReceive.
        MLTaskExecutor.getInstance().getHandler().post(zze.zza(translator));
    }
}
