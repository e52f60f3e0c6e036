/*
 * Shows a grid of bundled asset photos and lets the user open one, set it as wallpaper or share
 * it. onCreate sizes square cells from the display and binds PhotoGridAdapter, whose view holders
 * send taps to openPhoto and build a long-press menu that carries the adapter position as the item
 * id. onContextItemSelected sends a wallpaper choice through a storage-permission check, keeping
 * the position in pendingPosition across the prompt, and on to applyWallpaper. applyWallpaper
 * either streams the asset into WallpaperManager or copies it to public pictures and offers an
 * attach-data chooser. wallpaperPending is raised before a direct set and lowered by the receiver
 * for wallpaper-changed broadcasts, which then shows a success toast.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery198011 extends AndromoActivity implements PhotoClickListener {
    /**
     * Both flags are static so the static nested view holder can read them when it decides whether
     * to attach a context menu and which entries to add.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads, so the same value holds for every instance of this
     * activity.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    int defaultTitleId;
    protected RecyclerView recyclerView;
    PhotoGridAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int lastIndex = -1;
    /**
     * Raised just before WallpaperManager.setStream is called directly and lowered on failure or
     * by WallpaperSetReceiver, so the success toast appears only for a change broadcast that
     * arrives while such a set is pending.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Both are computed in onCreate: itemWidth becomes the side of each square cell in pixels and
     * spanCount the number of grid columns.
     */
    private int itemWidth = 0;
    private int spanCount = 0;
    /**
     * Never reassigned in this class, so onCreate always takes the grid branch and adds the
     * spacing decoration.
     */
    private int layoutType = 1;
    public Gallery198011() {
        defaultTitleId = -1;
    }
    /**
     * Copies the asset at itemIndex into the shared pictures folder and returns the new file's
     * URI, or null when the index has no photo path or the copy fails. Wallpaper copies are renamed to "wallpaper"
     * but keep the asset's extension, so repeated saves become wallpaper, wallpaper1 and so on.
     */
    private Uri saveToPictures(int itemIndex, boolean isWallpaper) {
        Uri outputFileUri = null;
        // retrieve asset input URI
        String photoPath = getPhotoPath(itemIndex);
        if (photoPath != "") {
            Uri inputFileUri = Uri.parse(photoPath);
            if(inputFileUri != null) {
                File outputFile = null;
                // The last segment of the asset path is the file name, e.g. a path ending in
                // photo.png gives photo.png, and the extension taken below keeps its leading dot,
                // giving .png.
                String filename = inputFileUri.getLastPathSegment();
                String extension = filename.substring(filename.lastIndexOf("."));
                if(isWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        // Only the base name is replaced, so the copy keeps the asset's own image
                        // extension.
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }

                // retrieve the public pictures dir of the app
                File photoDirectory = null;

                // From API 8 the platform's public pictures directory is used; on older devices
                // the same Pictures subfolder is built by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    photoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "BLACKPINK");
                } else {
                    photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "BLACKPINK");
                }

                // mkdirs also creates missing parents; if creation fails, opening the output
                // stream throws an IOException in copyAsset and this method returns null.
                if(!photoDirectory.exists()) {
                    photoDirectory.mkdirs();
                }

                // get the image directory path
                String outputFileUriString = photoDirectory.getAbsolutePath();

                if(outputFileUriString != null) {
                    // we assure with this function that our file uri is unique
                    outputFileUriString = uniqueFileUri(outputFileUriString, filename, extension);
                }

                if(outputFileUriString != null) {
                    outputFileUri = Uri.parse(outputFileUriString);
                    if(outputFileUri != null) {
                        outputFile = new File(outputFileUri.getPath());
                    }
                } else {
                    outputFileUri = null;
                }

                if(outputFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which lands in the catch below and
                        // yields null.
                        copyAsset(getResources().getAssets().openFd(photoPath), outputFile);
                        // scan folder for appearing new file in Gallery application
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // There is no copy to hand on.
                        outputFileUri = null;
                    }
                }

            } 
        }

        return outputFileUri;
    }
    private static String uniqueFileUri(String baseUri, String filename, String extension)
    {
        String separator = File.separator;
        String fileUri = filename + extension;
        File dir = new File(baseUri);
        File file = new File(dir, fileUri);
        int postFix = 0;
        while (file.exists()) {
            // Pre-increment makes the first retry use suffix 1, never 0.
            fileUri = filename + ++postFix + extension;
            file = new File(dir, fileUri);
        }
        return "file://" + baseUri + separator + fileUri;
    }

    /**
     * Copies the content of the given asset into the destination file.
     */
    private static void copyAsset(AssetFileDescriptor inputFd, File destFile) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copies in 8 KB chunks; read returns -1 at end of stream, and each pass writes only
            // the bytes actually read.
            byte[] buffer = new byte[8192];
            int read;
            in = new BufferedInputStream(inputFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so saveToPictures can drop its output URI.
            throw e;
        } finally {
            // Runs whether or not the copy succeeded; closing the buffered output also flushes its
            // remaining bytes, and an error while closing is rethrown as well.
            try {
                if(in != null) {
                    in.close();
                }
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    /**
     * Binds one square thumbnail per entry of the index-file string array, loading each from the
     * asset folder through the ImageLoader from getInstance. The thumbnail's tag is set to the
     * image path before the load request and reset to null when the loader returns a drawable at
     * once; clicks and menu requests go to the PhotoClickListener passed to the constructor.
     */
    public static final class PhotoGridAdapter extends RecyclerView.Adapter {
        /**
         * Prefix joined to each index file name to form an asset path; getPhotoPath uses the same
         * folder for the full-size files.
         */
        private static final String photoFolder = "Gallery198011/gallery_950719_714959_198011/";
        private final LayoutInflater inflater;
        private ImageLoader imageLoader = null;
        Resources resources;
        /**
         * The grid shows this index array, while getPhotoPath reads the separate photo_files array
         * at the same position, so a grid position selects the entry with the same index in both.
         */
        int photoArrayRes = R.array.Gallery198011_photo_index_files;
        String[] photoPaths;
        private int itemSize;
        private PhotoClickListener listener;

        /**
         * Holds one grid cell, sizes its thumbnail to a size-by-size square, and reports taps and
         * long-press menus with getAdapterPosition, so the index reflects the item's current place
         * in the adapter.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public ThumbnailViewHolder(View v, int size, PhotoClickListener listener) {
                super(v);
                clickListener = listener;
                v.setOnClickListener(this);
                // The menu listener is attached only when at least one entry would be added to it.
                if (wallpaperEnabled || shareEnabled) {
                    v.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View v) {
                if(clickListener != null) {
                    int index = getAdapterPosition();
                    clickListener.openPhoto(index);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id; onContextItemSelected reads it
                // back with getItemId and tells the actions apart by group id, Menu.FIRST for
                // wallpaper and Menu.FIRST + 2 for share.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if(wallpaperEnabled) {
                    menu.add(Menu.FIRST, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if(shareEnabled) {
                    menu.add(Menu.FIRST + 2, position, 0, R.string.photo_context_menu_share);

                }
            }
        }

        /**
         * Reads the index array once, so getItemCount is its length; itemSize is passed to every
         * new view holder as the thumbnail's side.
         */
        public PhotoGridAdapter(Context context, int itemSize, PhotoClickListener listener) {
            super();
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoPaths = resources.getStringArray(photoArrayRes);
            this.itemSize = itemSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoPaths.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            ThumbnailViewHolder holder = (ThumbnailViewHolder) rawHolder;
            if (holder != null && holder.thumbnail != null) {
                String imagePath = photoFolder + photoPaths[position];
                ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail, imagePath);
                holder.thumbnail.setTag(imagePath);
                BitmapDrawable drawable = imageLoader.loadDrawable(imagePath, loadTask);
                // A non-null drawable was available at once and is shown directly; otherwise the
                // view is left to loadTask, which was handed to the loader.
                if (drawable != null) {
                    holder.thumbnail.setImageDrawable(drawable);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false so RecyclerView can attach the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(view, itemSize, listener);
        }
    }
    /**
     * Returns the asset path of the full-size photo at idx, prefixed with the gallery folder, or
     * an empty string when that entry is empty. idx must be a valid index into the photo_files
     * array.
     */
    private String getPhotoPath(int idx) {
        String photoPath = "";
        String[] photoList = getResources().getStringArray(R.array.Gallery198011_photo_files);
        if(photoList[idx] != "") {
            photoPath = "Gallery198011/gallery_950719_714959_198011/" + photoList[idx];
        }
        return photoPath;
    }
    /**
     * Below API 9, unless WallpaperHelper asks for the chooser, streams the asset straight into
     * WallpaperManager. Otherwise copies the photo to public pictures, resolves a MediaStore
     * content URI for the copy and launches an ACTION_ATTACH_DATA chooser, falling back to
     * WallpaperHelper or a direct set when no activity can take it. A failed copy or direct set
     * shows a toast.
     */
    private void applyWallpaper(int idx) {
        if(wallpaperEnabled) {
            // Older devices without attach data support: set the wallpaper directly
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
                String photoPath = getPhotoPath(idx);
                if (photoPath != "") {
                    try {
                        // Raised before setStream so the wallpaper-changed broadcast that follows
                        // shows the success toast; it is lowered again if the asset can't be
                        // opened or set.
                        wallpaperPending = true;
                        InputStream ins = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(Gallery198011.this).setStream(ins);
                        ins.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // otherwise offer an attachData Activity Intent
            } else if (wallpaperEnabled) {
                Uri imageUri = null;
                String photoPath = getPhotoPath(idx);
                if (photoPath != "") {
                    // wallpaperEnabled is true in this branch, so the copy is saved under the
                    // wallpaper name.
                    imageUri = saveToPictures(idx, wallpaperEnabled);
                    if (imageUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File imageFile = new File(imageUri.getPath());
                    String path = imageFile.getAbsolutePath();
                    Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[] { path }, null);
                    if (c != null && c.moveToFirst()) {
                        int imageId = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, path);
                        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        imageUri = null;
                    }
                    // The cursor is closed after either branch has read what it needs.
                    if (c != null) {
                        c.close();
                    }
                    if (imageUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // Read and write grants let the chosen app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String title = getString(R.string.set_as_chooser_title);
                        Intent chooser = Intent.createChooser(intent, title);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            // WallpaperHelper's fallback is preferred when no app handles
                            // attach-data; without one, the asset is streamed into
                            // WallpaperManager as on old devices.
                            if(WallpaperHelper.hasFallback()) {
                                WallpaperHelper.showFallback(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream ins = getResources().getAssets().open(photoPath);
                                            WallpaperManager.getInstance(Gallery198011.this).setStream(ins);
                                            ins.close();
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e1) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {}
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Starts the detail activity, looked up by class name, with the tapped position in the
     * index_position extra; CLEAR_TOP makes an existing instance in the task come forward by
     * finishing the activities above it, and the intent goes through ActivityLauncher.
     */
    @Override
    public final void openPhoto(int index) {
        try {
            String detailActClass = "com.WelbeNex.hitampink.InsuranceCompanies.Gallery198011_Content";
            Class<?> cls = Class.forName(detailActClass);
            Intent detailIntent = new Intent(this, cls);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("index_position", index);
            ActivityLauncher.launch(this, detailIntent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery198011_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable only when ThemeHelper reports the material theme as enabled for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position set in onCreateContextMenu; NO_POSITION means the
        // holder had no position, so the item goes to the superclass.
        int idx = item.getItemId();
        if (idx == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case Menu.FIRST: {
                if(wallpaperEnabled) {
                    // Request code and position are stored before asking, since
                    // onRequestPermissionsResult needs the position once the user answers.
                    permissionRequestCode = 2;
                    pendingPosition = idx;
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale should be shown, a dialog explains the need for storage
                        // access; only its OK button triggers the request, and Cancel leaves the
                        // permission unasked.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener onRequest = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            //Prompt the user once explanation has been shown
                                            ActivityCompat.requestPermissions(Gallery198011.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        }
                                    }
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, onRequest)
                                    .setNegativeButton(android.R.string.cancel, onRequest)
                                    .create()
                                    .show();
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    2);
                        }
                    } else {
                        // Permission is already granted, so the wallpaper is applied at once.
                        applyWallpaper(pendingPosition);
                    }
                }
                return true;
            }
            // onCreateContextMenu never adds this group, so this case just consumes the item.
            case Menu.FIRST + 1: {
                return true;
            }
            case Menu.FIRST + 2: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        // The type is fixed to JPEG whatever the file's extension; the stream URI
                        // points at the app's asset content provider, addressed by the asset path.
                        shareIntent.setType("image/jpeg");
                        String photoPath = getPhotoPath(idx); 
                        if (photoPath != "") {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.WelbeNex.hitampink.InsuranceCompanies.provider.FileAssetProvider/" + photoPath));
                            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                        } else {
                            shareIntent = null;
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                // True is returned even when nothing could be shared, so the item counts as
                // handled.
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        // -1 marks the title id as not yet fetched.
        if (defaultTitleId == -1) {
            defaultTitleId = AdSlotProvider.getDefaultTitleId(this);
        }
        setToolbarTitle(R.string.Gallery198011_activity_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Cells start at a third of the display's shorter side; e.g. 1080x1920 gives min(360,
            // 640) = 360, and 1920x1080 gives min(640, 360) = 360.
            itemWidth = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
            spanCount = display.getWidth() / itemWidth;
            // The column count is rounded up when the width doesn't divide evenly: 1920 / 360 = 5
            // but 5.33 exactly, so 6 columns; 1080 / 360 = 3 exactly stays 3.
            if (spanCount < (double) display.getWidth() / itemWidth) {
                spanCount++;
            }
            // The width is then split evenly over the columns: 1920 / 6 = 320 px cells, 1080 / 3 =
            // 360 px cells.
            itemWidth = display.getWidth() / spanCount;
            // Item changes don't alter the RecyclerView's own size, so it can skip measuring
            // itself again.
            recyclerView.setHasFixedSize(true);
            // 0 = list layout, 1 = grid layout
            switch (layoutType) {
            case 0:
                layoutManager = new LinearLayoutManager(this);
                break;
            case 1:
                layoutManager = new GridLayoutManager(this, spanCount);
                break;
            default:
                layoutManager = new LinearLayoutManager(this);
                break;
            }

            recyclerView.setLayoutManager(layoutManager);
            // The adapter receives the final itemWidth, so each thumbnail is an itemWidth square.
            adapter = new PhotoGridAdapter(this, itemWidth, this);
            if (layoutType == 1) {
                // Cell spacing is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        // The content ad is loaded here and loaded again from onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ContentAdLoader.load(this, contentAdLayout);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ContentAdLoader.load(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver never outlives the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Position picked from the context menu, kept across the permission prompt so
     * onRequestPermissionsResult applies the same photo.
     */
    private int pendingPosition;
    /**
     * Request code for the storage prompt; the wallpaper menu path sets it to 2, which
     * onRequestPermissionsResult matches.
     */
    int permissionRequestCode;
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Code 2 is the storage request from the wallpaper menu item; a grant applies the
        // remembered position, and a denial does nothing.
        switch (requestCode) {
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyWallpaper(pendingPosition);
            }
            break;
        }
        default: {
            // All other requests go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Shows the success toast only while wallpaperPending is raised, then lowers it, so later
     * change broadcasts produce no toast until another direct set.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
