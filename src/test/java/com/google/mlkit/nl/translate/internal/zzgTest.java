/*
 * Tests zzg's zza, which takes a TranslateRemoteModel and returns a zzh, and the path that moves a
 * finished download into place. setUp builds zzg from a fresh MlKitContext, the application, new
 * zzp and zzad instances, a ModelFileHelper and a SharedPrefManager. The tests show that each call
 * returns a new zzh, while handlers for the same model name share one registry whose key holds the
 * part after the underscore. The download-complete broadcast is received on the main looper, but
 * the file move only happens once the ML Kit task handler runs.
 */
package com.google.mlkit.nl.translate.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.ModelInfo;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class zzgTest {
    private Application app;
    /**
     * The same instance is passed to zzg, so a pending download recorded here is the one zzg
     * reads.
     */
    private SharedPrefManager prefs;
    private zzg factory;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MlKitContext mlKitContext = MlKitContext.initializeIfNeeded(app);
        prefs = new SharedPrefManager(app);
        factory = new zzg(mlKitContext, app, new zzp(), new zzad(), new ModelFileHelper(mlKitContext), prefs);
    }

    @Test
    public void buildsAHandlerPerModelSharingTheRegistryOfItsName() {
        zzh first = factory.zza(new TranslateRemoteModel("TRANSLATE_de", "de"));
        zzh second = factory.zza(new TranslateRemoteModel("TRANSLATE_de", "de"));
        // Identity comparison: equal models still get separate handlers.
        assertTrue(first != second);
        assertSame(first.registry, second.registry);
        // registryRef points back to the very same registry object.
        assertSame(first.registry, first.registryRef.registry);
        // The part after the first underscore of the key text is the language, de.
        assertEquals("de", first.registry.key.toString().split("_")[1]);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aNameWithoutUnderscoreThrows() {
        // TRANSLATEde has no underscore, and for it zza throws rather than returning a handler.
        factory.zza(new TranslateRemoteModel("TRANSLATEde", "de"));
    }

    @Test
    public void downloadCompleteBroadcastMovesTheModelOnTheMlKitHandler() throws Exception {
        TranslateRemoteModel model = new TranslateRemoteModel("TRANSLATE_fr", "fr");
        File downloaded = new File(app.getCacheDir(), "fr.bin");
        // The five bytes of "model" stand in as the file's content.
        byte[] content = "model".getBytes(StandardCharsets.UTF_8);
        Files.write(downloaded.toPath(), content);
        // Hex-encodes the SHA-256 digest, two lowercase digits per byte, so 32 bytes become 64
        // characters matching the file written above.
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
            hash.append(String.format("%02x", b));
        }
        // "download" is the value of Context.DOWNLOAD_SERVICE.
        DownloadManager dm = (DownloadManager) app.getSystemService("download");
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/fr.bin")).setDestinationUri(Uri.fromFile(downloaded)));
        // Marks the queued request successful so the download reads as finished.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Records the id as this model's pending download, keyed by its persist name, with the
        // file uri, hash and TRANSLATE type.
        prefs.setDownloadingModelInfo(id, new ModelInfo(model.getUniqueModelNameForPersist(), Uri.fromFile(downloaded), hash.toString(), ModelType.TRANSLATE));

        zzh handler = factory.zza(model);
        handler.zza();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(id, (long) prefs.getDownloadingModelId(model));  // not run inside onReceive
        // Running the ML Kit handler's looper performs the posted work: the recorded id is cleared
        // and the model file is at the destination for fr.
        shadowOf(MLTaskExecutor.getInstance().getHandler().getLooper()).idle();

        assertNull(prefs.getDownloadingModelId(model));
        assertTrue(new zzae(MlKitContext.getInstance(), zzaa.zzb("fr")).getModelFileDestination().exists());
    }
}
