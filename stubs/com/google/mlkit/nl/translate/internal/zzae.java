// Stand-in for the translate library's file mover zzae (not served).
package com.google.mlkit.nl.translate.internal;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.model.RemoteModelFileMover;

import java.io.File;

/** Moves a downloaded translation model into the app's model folder for its language. */
public class zzae implements RemoteModelFileMover {
    private final MlKitContext context;
    private final String folder;

    public zzae(MlKitContext context, String folder) {
        this.context = context;
        this.folder = folder;
    }

    @Override
    public File getModelFileDestination() {
        File dir = new File(context.getApplicationContext().getNoBackupFilesDir(), "translate_models");
        dir.mkdirs();
        return new File(dir, folder);
    }

    @Override
    public File moveAllFilesFromPrivateTempToPrivateDestination(File tempFile) throws MlKitException {
        File destination = getModelFileDestination();
        if (!tempFile.renameTo(destination)) {
            throw new MlKitException("Could not move " + tempFile + " to " + destination, MlKitException.INTERNAL);
        }
        return destination;
    }
}
