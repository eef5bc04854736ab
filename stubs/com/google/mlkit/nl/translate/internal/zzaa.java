// Stand-in for the translate library's naming helper zzaa (not served).
package com.google.mlkit.nl.translate.internal;

public class zzaa {
    /** The folder name of a language's translation model files. */
    public static String zzb(String language) {
        return "translate_" + language;
    }
}
