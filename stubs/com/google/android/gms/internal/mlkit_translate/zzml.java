// Stand-in for the translate library's builder zzml of zzmm (not served).
package com.google.android.gms.internal.mlkit_translate;

public final class zzml {
    private String first;
    private String second;

    public zzml zza(String first) {
        this.first = first;
        return this;
    }

    public zzml zzb(String second) {
        this.second = second;
        return this;
    }

    /** Builds the message; callers cast it to zzmm. */
    public Object zzs() {
        return new zzmm(first, second);
    }
}
