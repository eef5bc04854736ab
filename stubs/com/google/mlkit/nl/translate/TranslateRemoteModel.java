// Stand-in for ML Kit translate's TranslateRemoteModel (the translate library is not served).
package com.google.mlkit.nl.translate;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.ModelType;

/** A downloadable translation model for one language, persisted under its model name. */
public class TranslateRemoteModel extends RemoteModel {
    private final String language;

    public TranslateRemoteModel(String modelName, String language) {
        super(modelName, null, ModelType.TRANSLATE);
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
