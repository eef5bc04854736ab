// Stand-in for the translate library's model store zzp (not served): one registry per model key.
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.internal.mlkit_translate.zzmm;

import java.util.HashMap;
import java.util.Map;

public class zzp {
    private final Map<zzmm, zzq> registries = new HashMap<>();

    public synchronized zzq zza(zzmm key) {
        zzq registry = registries.get(key);
        if (registry == null) {
            registry = new zzq(key);
            registries.put(key, registry);
        }
        return registry;
    }
}
