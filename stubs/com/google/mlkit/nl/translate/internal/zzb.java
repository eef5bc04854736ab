// Stand-in for the translate library's helper zzb (not served); only created and handed on.
package com.google.mlkit.nl.translate.internal;

public class zzb {
}
