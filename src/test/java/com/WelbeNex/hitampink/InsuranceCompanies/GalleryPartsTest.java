/*
 * Checks two rules the gallery screens rely on. The image loader caches a photo, but it does not
 * draw into a view whose tag now names another photo. The asset provider refuses a path with no
 * asset behind it.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules the gallery jobs rest on: thumbnail loading and the asset provider. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPartsTest {

    private static final String FOLDER = "Gallery198011/gallery_950719_714959_198011/";

    @Test
    public void aLoadedPhotoSkipsAViewNowWaitingForAnotherAndIsCached() {
        // Background work runs at once on the calling thread, so only the delivery of results
        // waits for the main-looper idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader loader = ImageLoader.getInstance(app);
        String photo = FOLDER + "photo1.png";
        ImageView recycled = new ImageView(app);
        // The tag names photo2 while the task loads photo1, as happens with a recycled cell that
        // now shows another photo.
        recycled.setTag(FOLDER + "photo2.png");

        assertNull(loader.loadDrawable(photo, new ImageLoadTask(recycled, photo)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recycled.getDrawable());
        // The same call now returns a drawable, so the first load filled the loader's cache even
        // though it drew nothing into the view.
        assertNotNull(loader.loadDrawable(photo, new ImageLoadTask(recycled, photo)));
    }

    @Test
    public void theProviderRefusesAMissingAsset() {
        Uri missing = Uri.parse("content://com.WelbeNex.hitampink.InsuranceCompanies.provider.FileAssetProvider/" + FOLDER + "none.png");
        assertThrows(FileNotFoundException.class,
                () -> RuntimeEnvironment.getApplication().getContentResolver().openInputStream(missing));
    }
}
