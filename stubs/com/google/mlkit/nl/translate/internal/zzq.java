// Stand-in for the translate library's per-model registry zzq (not served).
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.internal.mlkit_translate.zzmm;

public class zzq {
    final zzmm key;

    zzq(zzmm key) {
        this.key = key;
    }
}
