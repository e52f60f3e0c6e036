/*
 * Runs the same tests against three gallery screen classes and their detail classes, which the
 * parameters supply with a name. Before each test the gallery goes through its full start-up, and
 * the main looper is idled so that thumbnails are drawn. Tests then act on grid cells by position
 * and inspect the activities started, dialogs, toasts, the wallpaper and the content resolver. The
 * name also picks the photo-list resource and the asset folder, so the helpers and the tests share
 * one source for each gallery's files.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the three photo galleries, each a separate copy of the same screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryScreensTest {

    /**
     * The name in column 0 labels each run and must be "Gallery" followed by the number: photoPath
     * cuts off its first seven characters, and photoFiles uses it as a resource prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> galleries() {
        return Arrays.asList(new Object[][] {
            { "Gallery197819", Gallery197819.class, Gallery197819_Content.class },
            { "Gallery197826", Gallery197826.class, Gallery197826_Content.class },
            { "Gallery198011", Gallery198011.class, Gallery198011_Content.class },
        });
    }

    private final String name;
    private final Class<? extends AndromoActivity> galleryClass;
    private final Class<? extends AndromoActivity> contentClass;
    private Application app;
    private AndromoActivity gallery;
    private RecyclerView grid;

    public GalleryScreensTest(String name, Class<? extends AndromoActivity> galleryClass,
            Class<? extends AndromoActivity> contentClass) {
        this.name = name;
        this.galleryClass = galleryClass;
        this.contentClass = contentClass;
    }

    @Before
    public void openGallery() {
        // The thumbnail tasks run as soon as they start; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so the grid exists and has
        // begun loading thumbnails.
        gallery = Robolectric.buildActivity(galleryClass).setup().get();
        grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Delivers the thumbnail results posted to the main looper; without this the grid's images
        // stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridShowsOneThumbnailPerPhoto() {
        // getChildCount counts only the cells the RecyclerView has laid out, so this equality
        // needs every photo to fit on the screen.
        assertEquals(photoFiles().length, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable());
        }
    }

    @Test
    public void tapOpensThePhotoInTheDetailScreenWithUpBack() {
        grid.getChildAt(1).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(contentClass.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of passing as position 0.
        assertEquals(1, opened.getIntExtra("index_position", -1));

        AndromoActivity detail = Robolectric.buildActivity(contentClass, opened).setup().get();
        assertNotNull(((ImageView) detail.findViewById(R.id.photo)).getDrawable());
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(galleryClass.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsThePhotoAsContentUri() throws Exception {
        gallery.onContextItemSelected(longPressItem(2, R.string.photo_context_menu_share));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // For Gallery198011, position 2 resolves to Gallery198011/gallery_950719_714959_198011/
        // followed by the third entry of Gallery198011_photo_files.
        String asset = photoPath(2);
        assertEquals("content://com.WelbeNex.hitampink.InsuranceCompanies.provider.FileAssetProvider/" + asset,
                stream.toString());
        // The app's provider serves the photo behind that URI.
        try (InputStream served = app.getContentResolver().openInputStream(stream);
                InputStream original = app.getAssets().open(asset)) {
            // Byte-for-byte equality with the bundled asset shows that the URI reaches the same
            // file, not just a well-formed address.
            assertArrayEquals(readAll(original), readAll(served));
        }
    }

    @Test
    public void setAsWallpaperAsksForStorageThenOffersTheChooserOrSetsItItself() throws Exception {
        // The host part: the media store this app finds on a device.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        ShadowActivity screen = shadowOf(gallery);
        gallery.onContextItemSelected(longPressItem(0, R.string.photo_context_menu_wallpaper));
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // Code 2 is the value the gallery must be handed back in onRequestPermissionsResult below.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // Pops whatever this first attempt started, so later getNextStartedActivity calls see only
        // what the following steps start; it returns null if nothing was started.
        screen.getNextStartedActivity();
        // Once refused, the reason comes first, and OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        gallery.onContextItemSelected(longPressItem(0, R.string.photo_context_menu_wallpaper));
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object shows that OK asked again, not that the first request was
        // read twice.
        assertNotSame(request, screen.getLastRequestedPermission());
        assertEquals(2, screen.getLastRequestedPermission().requestCode);
        screen.getNextStartedActivity();

        // Granted: the photo goes to the "Set as" chooser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by calling the callback directly, with the first request's
        // permission array and its code 2.
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());

        // With no app to take the chooser, the gallery sets the wallpaper and reports it when it changes.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric throws for an intent that no registered activity
        // resolves. That is how "no app to take the chooser" arises for this third attempt.
        gallery.onContextItemSelected(longPressItem(0, R.string.photo_context_menu_wallpaper));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The broadcast is sent by hand and the looper is idled, so the gallery's change report
        // runs before the toast is read.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The device's media store as an app that targets SDK 28 finds it: with legacy storage, it takes
     * a row by file path.
     */
    private static class LegacyMediaStore extends ContentProvider {
        /**
         * Counts inserts so that each new row gets the next id, starting at 1.
         */
        private int rows;

        @Override public boolean onCreate() { return true; }
        /**
         * query returns null, so there are never rows to read back.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        /**
         * Each insert returns the given URI with the next id appended, 1 for the first insert and
         * 2 for the second; the values are not kept.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Long-presses the photo's cell and returns the menu entry with that title. */
    private android.view.MenuItem longPressItem(int position, int title) {
        // ContextMenuBuilder is the platform's internal menu class; it lets createContextMenu fill
        // a real menu as a long press would.
        ContextMenu menu = new ContextMenuBuilder(gallery);
        View cell = grid.getChildAt(position);
        cell.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matching on the displayed title ties each lookup to the current string resource
            // rather than to item ids.
            if (menu.getItem(i).getTitle().toString().equals(gallery.getString(title))) {
                return menu.getItem(i);
            }
        }
        // The failure message names the entry that the cell's menu lacked.
        throw new AssertionError("no " + gallery.getString(title) + " entry");
    }

    private String[] photoFiles() {
        // The array is looked up by name, such as Gallery197826_photo_files. getIdentifier returns
        // 0 for an unknown name, and getStringArray then throws Resources.NotFoundException.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_photo_files", "array", app.getPackageName()));
    }

    private String photoPath(int position) {
        // substring(7) drops the seven letters of "Gallery", which leaves the number used in the
        // folder name.
        return name + "/gallery_950719_714959_" + name.substring(7) + "/" + photoFiles()[position];
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1; a 10,000-byte stream takes reads of
        // 4096, 4096 and 1808 bytes.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
