// Stand-in for the translate library's registry wrapper zzr (not served).
package com.google.mlkit.nl.translate.internal;

public class zzr {
    final zzq registry;

    public zzr(zzq registry) {
        this.registry = registry;
    }
}
