// Stand-in for the translate library's model key message zzmm (not served): the two parts of a model name.
package com.google.android.gms.internal.mlkit_translate;

import java.util.Objects;

public final class zzmm {
    final String first;
    final String second;

    zzmm(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static zzml zza() {
        return new zzml();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof zzmm && Objects.equals(first, ((zzmm) o).first) && Objects.equals(second, ((zzmm) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return first + "_" + second;
    }
}
