// Stand-in for the translate library's download configuration zzad (not served); nothing is read from it.
package com.google.mlkit.nl.translate.internal;

public class zzad {
}
