/*
 * Shows the app's bundled gallery photos as a grid of thumbnails and lets the user open, share, or
 * set one as wallpaper. onCreate sizes the thumbnails from the display and attaches a
 * PhotoAdapter, whose view holders pass taps to openPhoto and build a context menu whose item id
 * is the adapter position. onContextItemSelected sends wallpaper requests through a
 * storage-permission check (request code 2, resumed in onRequestPermissionsResult) into
 * setAsWallpaper, and builds a share chooser. setAsWallpaper copies the asset to public storage
 * with saveAndGetPhotoUri and hands a media store Uri to a "Set as" chooser. The wallpaperPending
 * flag is shared with WallpaperChangeReceiver, which is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Presenter for the photo indexes
 *
 */
public class Gallery197819 extends AndromoActivity implements PhotoClickListener {

  // share is enabled for the Gallery197819 activity
  private static boolean shareEnabled = true;

  // the "Set As..." functions are enabled unless the device capability check rules them out
  private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();

  /**
   * Built in onCreate only when the layout has a recycler view; otherwise it stays null.
   */
  PhotoAdapter adapter;

  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;

  /**
   * -1 means not yet resolved; onCreate fills it from AdSlotProvider on first creation.
   */
  int defaultTitleId = -1;

  private int pendingPosition = -1;
  /**
   * Set true just before a direct WallpaperManager write and cleared on IOException or by
   * WallpaperChangeReceiver, which toasts only while it is true.
   */
  private boolean wallpaperPending = false;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

  /**
   * Thumbnail side length in pixels, computed in onCreate and handed to the adapter.
   */
  private int thumbnailSize = 0;
  private int columnCount = 0;
  /**
   * Position chosen from the context menu, kept so onRequestPermissionsResult can resume the
   * wallpaper action after the permission dialog.
   */
  private int selectedItemId;
  // 0 = list, 1 = grid
  private int layoutMode = 1;

  /**
   * Request code used by the rationale dialog; it must match case 2 in onRequestPermissionsResult.
   */
  int permissionRequestCode;

  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

  private Uri saveAndGetPhotoUri(int itemId, boolean forWallpaper) {
    String assetUrlString = getPhotoPath(itemId);

    if (assetUrlString != "") {
      File destFile = null;
      Uri copyUri = null;
      Uri photoUri = Uri.parse(assetUrlString);

      if (photoUri != null) {
        String photoPath = photoUri.getLastPathSegment();
        String extension = photoPath.substring(photoPath.lastIndexOf("."));
        String filePrefix = "image";

        if (forWallpaper) {
          filePrefix = "wallpaper";

          if (photoPath == null || "".equals(photoPath)) {
            extension = ".jpg";
          } else {
            extension = photoPath.substring(photoPath.lastIndexOf("."));
          }
          photoPath = filePrefix;
        } else if (photoPath == null || "".equals(photoPath)) {
          photoPath = filePrefix;
          extension = ".jpg";
        }

        /*
         * Before we try to create our destination path, make sure it exists
         */
        File destinationFolder;
        // API 8 and later ask the platform for the public Pictures directory; older builds
        // assemble the same path under the external storage root by hand.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
          destinationFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "BLACKPINK");
        } else {
          destinationFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "BLACKPINK");
        }

        // Creates the folder and any missing parents on the first save.
        if (!destinationFolder.exists()) {
          destinationFolder.mkdirs();
        }

        String destinationPathString = destinationFolder.getAbsolutePath();

        if (destinationPathString != null) {
          destinationPathString = uniqueFileUri(destinationPathString, photoPath, extension);
        }

        /*
         * If we created the destination path...
         */
        if (destinationPathString != null) {
          /*
           * Create URI and File objects...
           */
          copyUri = Uri.parse(destinationPathString);
          if (copyUri != null) {
            destFile = new File(copyUri.getPath());
          }

          /*
           * Here's where we're really going to try to copy the file...
           */
          if (destFile != null) {
            try {
              // openFd works only for assets stored uncompressed in the package; a compressed
              // asset throws here, which ends in the catch and a null result.
              AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetUrlString);

              Gallery197819.copyStream(assetFd, destFile);

              // The scan request is asynchronous, so setAsWallpaper may run its media store query
              // before the file is indexed.
              sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyUri));

              return copyUri;
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          // Reached when the copy threw: there is no copy to hand on.
          return null;
        }
      }
    }

    // Reached when the item has no asset path.
    return null;
  }

  private static String uniqueFileUri(String path, String fileName, String extension) {
    String returnFileName;
    File returnFile;
    int iteration = 0;

    returnFileName = fileName + extension;
    returnFile = new File(path, returnFileName);

    while (returnFile.exists()) {
      iteration++;
      returnFileName = fileName + iteration + extension;
      returnFile = new File(path, returnFileName);
    }

    return "file://" + path + File.separator + returnFileName;
  }

  /**
   * Streams the asset into dest in 8 KB chunks, closes both streams in finally and rethrows any
   * IOException so saveAndGetPhotoUri can return null.
   */
  private static void copyStream(AssetFileDescriptor afd, File dest) throws IOException {
    InputStream fileInputStream = null;
    OutputStream fileOutputStream = null;

    try {
      byte[] buffer = new byte[8192];
      int bytesRead;

      fileInputStream = new BufferedInputStream(afd.createInputStream());
      fileOutputStream = new BufferedOutputStream(new FileOutputStream(dest));

      // read returns -1 at end of stream; writing only bytesRead bytes keeps a short last chunk
      // from copying stale buffer contents.
      while ((bytesRead = fileInputStream.read(buffer)) != -1) {
        fileOutputStream.write(buffer, 0, bytesRead);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();

      throw ioe;
    } finally {
      try {
        if (fileInputStream != null) {
          fileInputStream.close();
        }

        // Closing the buffered output stream flushes its last buffered bytes to the file.
        if (fileOutputStream != null) {
          fileOutputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();

        throw e;
      }
    }
  }

  /**
   * Maps a position to its asset path through the photo_files array, while the adapter draws
   * thumbnails from photo_index_files, so both arrays must list the photos in the same order. An
   * empty entry yields "".
   */
  private String getPhotoPath(int itemId) {
    String[] photoFiles = getResources().getStringArray(R.array.Gallery197819_photo_files);

    if (photoFiles[itemId] != "") {
      return "Gallery197819/gallery_950719_714959_197819/" + photoFiles[itemId];
    }

    return "";
  }

  /**
   * Uses one of three routes. On API 9 and later, or when WallpaperHelper asks for the chooser, it
   * copies the photo, finds or creates its media store row and offers an ACTION_ATTACH_DATA
   * chooser. If no activity can take that chooser, it uses the helper's fallback or writes the
   * asset straight to WallpaperManager. Older devices without the chooser get the direct write.
   */
  private void setAsWallpaper(int itemId) {
    // below SDK level 9 the wallpaper is set directly, unless the helper asks for the "Set As..." chooser
    if (wallpaperEnabled) {
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.useSetAsChooser()) {
        if (wallpaperEnabled) {
          String assetUrlString = getPhotoPath(itemId);

          if (assetUrlString != "") {
            // The chooser is given a media store Uri, so the asset must first exist as a real
            // file; a failed copy ends here with an error toast.
            Uri copyUri = saveAndGetPhotoUri(itemId, true);
            if (copyUri == null) {
              Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              return;
            }
            File localFile = new File(copyUri.getPath());
            String filePath = localFile.getAbsolutePath();

            // check to see if we can find the file in the media store, and
            // create a new record otherwise
            ContentResolver contentResolver = getContentResolver();

            // Looks up only the _ID of the row whose DATA column equals the copy's absolute path.
            String[] projection = new String[] {
              MediaStore.Images.Media._ID
            };
            String selection = MediaStore.Images.Media.DATA + "=? ";
            String[] whereVal = {
              filePath
            };

            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, whereVal, null);

            Uri imageUri = null;

            boolean hasData = false;
            if (cursor != null) {
              hasData = cursor.moveToFirst();
            }

            // A found row, say id 42, becomes EXTERNAL_CONTENT_URI with "/42" appended.
            if (hasData) {
              int image_id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
              imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(image_id));
            } else if (localFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, filePath);
              imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // The cursor is closed on every branch, after the id has been read from it.
            if (cursor != null) {
              cursor.close();
            }

            /*
             * If we found the image, we can use that Intent...
             */
            if (imageUri != null) {
              // The type is set on the intent and repeated as a "mimeType" extra, and read/write
              // grants let the chosen app open the media Uri.
              Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
              setAs.setDataAndType(imageUri, "image/*");
              setAs.putExtra("mimeType", "image/*");
              setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

              String chooserTitle = this.getString(R.string.set_as_chooser_title);
              Intent chooserIntent = Intent.createChooser(setAs, chooserTitle);
              // NEW_TASK lets the chooser start as its own task.
              chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              getActivityTitleForAnalytics();
              try {
                startActivity(chooserIntent);
              } catch (ActivityNotFoundException anfe) {
                // no activity can handle the chooser, so fall back
                if (WallpaperHelper.hasFallback()) {
                  WallpaperHelper.showFallback(this);
                } else {
                  try {
                    if (assetUrlString != "") {
                      // Raised before setStream so the wallpaper-changed broadcast that follows
                      // produces the success toast.
                      wallpaperPending = true;
                      InputStream in = getResources().getAssets().open(assetUrlString);
                      WallpaperManager.getInstance(this).setStream(in);
                      in.close();

                      getActivityTitleForAnalytics();
                    }
                  } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  } catch (NullPointerException npe) {
                    // don't bother reporting an error here, because if it doesn't work we really
                    // don't care
                  }
                }
              }
            }
          }
        }
      } else {
        // Direct route: the asset stream goes to WallpaperManager with no copy and no media store
        // row.
        String assetUrlString = getPhotoPath(itemId);

        if (assetUrlString != "") {
          try {
            wallpaperPending = true;
            InputStream in = getResources().getAssets().open(assetUrlString);
            WallpaperManager.getInstance(this).setStream(in);
            in.close();

            getActivityTitleForAnalytics();
          } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Starts the detail activity, loaded by class name, with the position as "index_position";
   * CLEAR_TOP closes any activities above an existing instance of it in the task. If the class
   * cannot be loaded, nothing happens.
   */
  @Override
  public final void openPhoto(final int itemId) {
    /*
     * Opens the photo detail activity at the given index.
     */
    Activity activity = this;
    String className = "Gallery197819_Content";

    /*
     * Generate the Intent, and add the FLAG_ACTIVITY_CLEAR_TOP flag to it.
     */
    try {
      Class openClass;
      openClass = Class.forName("com.WelbeNex.hitampink.InsuranceCompanies" + "." + className);

      Intent openIntent = new Intent(activity, openClass);
      openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      openIntent.putExtra("index_position", itemId);

      /*
       * Start the Intent.
       */
      ActivityLauncher.launch(activity, openIntent);
    } catch (ClassNotFoundException e) {
    }
  }

  /**
   * This is an implementation of the RecyclerView.Adapter class
   * responsible for handling columns and creating the indexes
   * dynamically.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    /**
     * Shared loader instance that returns cached thumbnails or loads them through an
     * ImageLoadTask.
     */
    private ImageLoader imageCache = null;
    private int thumbSize;

    Resources resources;

    String[] photoFiles;
    /**
     * This array's length is the item count, and its entries name the thumbnail assets.
     */
    int photoFilesResId = R.array.Gallery197819_photo_index_files;

    private PhotoClickListener clickListener;

    public PhotoAdapter(Context context, int thumbSize, PhotoClickListener clickListener) {
      inflater = LayoutInflater.from(context);
      imageCache = ImageLoader.getInstance(context);
      resources = context.getResources();
      photoFiles = resources.getStringArray(photoFilesResId);
      this.thumbSize = thumbSize;
      this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
      return photoFiles.length;
    }

    /**
     * Tags the thumbnail with the requested path and hands the loader an ImageLoadTask for it;
     * when the cache already holds the drawable it is shown at once and the tag is cleared.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
      PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
      if (viewHolder != null && viewHolder.thumbnail != null) {
        final String imagePath = "Gallery197819/gallery_950719_714959_197819/" + photoFiles[position];
        final ImageLoadTask imageLoadTask = new ImageLoadTask(viewHolder.thumbnail, imagePath);
        viewHolder.thumbnail.setTag(imagePath);
        final BitmapDrawable cachedImage = imageCache.loadDrawable(imagePath, imageLoadTask);
        if (cachedImage != null) {
          viewHolder.thumbnail.setImageDrawable(cachedImage);
          viewHolder.thumbnail.setTag(null);
        }
      }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The same grid entry layout is inflated whether the layout manager is a grid or a list.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
      return new PhotoViewHolder(view, thumbSize, clickListener);
    }

    /**
     * Sends a tap on the whole cell to the listener, fixes the image to a square of the computed
     * size, and builds the long-press menu.
     */
    public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener {

      ImageView thumbnail = null;
      private PhotoClickListener listener;

      public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener listener) {
        super(itemView);

        this.listener = listener;

        itemView.setOnClickListener(this);

        // The menu listener is attached only when at least one entry would be offered, so a long
        // press does nothing otherwise.
        if (wallpaperEnabled || shareEnabled) {
          itemView.setOnCreateContextMenuListener(this);
        }

        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

        if (thumbnail != null) {
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
        }
      }

      @Override
      public final void onClick(View v) {
        if (listener != null) {
          // getAdapterPosition returns NO_POSITION (-1) while the holder is not bound to an item;
          // the value is passed on unchanged.
          final int position = getAdapterPosition();
          listener.openPhoto(position);
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item id carries the position and the group id names the action (1 wallpaper, 3
        // share), which onContextItemSelected decodes.
        final int position = getAdapterPosition();
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
          menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
          menu.add(3, position, 0, R.string.photo_context_menu_share);
        }
      }
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the adapter position that PhotoViewHolder put in the menu.
    int itemId = item.getItemId();

    // NO_POSITION comes from a holder no longer bound to an item. Such entries go to the
    // superclass.
    if (itemId == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    case 1:
      if (wallpaperEnabled) {
        // Recorded before any dialog so the rationale's OK button requests with the code that
        // onRequestPermissionsResult handles.
        permissionRequestCode = 2;
        selectedItemId = itemId;
        // The permission is checked on each request; the rationale is shown only when the platform
        // reports that the user has refused before.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String rationaleMessage = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Gallery197819.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);

                  break;
                default:
                  break;
                }
              }
            };

            // Both buttons share one listener, but only the positive button asks for the
            // permission; cancel leaves the action undone.
            new AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).create().show();
          } else {
            // The literal 2 equals permissionRequestCode, which was just set.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
          }
        } else {
          // With the permission already held the wallpaper flow runs at once.
          setAsWallpaper(selectedItemId);
        }
      }

      break;
    // Group 2 is consumed with no action and still reports the item as handled.
    case 2:
      break;
    case 3:
      if (shareEnabled) {
        Intent shareIntent = null;
        if (shareEnabled) {
          shareIntent = new Intent(android.content.Intent.ACTION_SEND);
          // The type is always image/jpeg, whatever the asset's extension.
          shareIntent.setType("image/jpeg");
          String assetUrlString = getPhotoPath(itemId);
          if (assetUrlString != "") {
            // Shares through a content Uri of the app's asset provider with the asset path
            // appended, so no copy or storage permission is needed.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.WelbeNex.hitampink.InsuranceCompanies.provider.FileAssetProvider/" + assetUrlString));
            shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
          } else {
            shareIntent = null;
          }
        } else {
          shareIntent = null;
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }

      break;
    default:
      return super.onContextItemSelected(item);
    }

    // True tells the framework the selection was handled here.
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  /**
   * Registers the wallpaper receiver, sizes and attaches the thumbnail list, then loads the
   * content ad.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    if (defaultTitleId == -1) {
      defaultTitleId = AdSlotProvider.getDefaultTitleId(this);
    }

    setToolbarTitle(R.string.Gallery197819_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    if (recyclerView != null) {
      WindowManager wm = (WindowManager) this.getSystemService(AndromoActivity.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // Starts from a third of the shorter screen side. Example: 1080x1920 gives min(360, 640) =
      // 360 and exactly 3 columns; 1920x1080 gives 360, 1920/360 = 5 with remainder, so 6 columns.
      thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      columnCount = display.getWidth() / thumbnailSize;
      // round the column count up when the width doesn't divide evenly
      if (columnCount < (double) display.getWidth() / thumbnailSize) {
        columnCount++;
      }
      // Recomputes the side so the columns fill the width: 1920/6 = 320 pixels in the landscape
      // example.
      thumbnailSize = display.getWidth() / columnCount;

      recyclerView.setHasFixedSize(true);

      // layoutMode starts at 1, so a grid with columnCount columns is the default.
      switch (layoutMode) {
      case 1:
        layoutManager = new GridLayoutManager(this, columnCount);
        break;
      case 0:
        layoutManager = new LinearLayoutManager(this);
        break;
      default:
        layoutManager = new LinearLayoutManager(this);
      }

      recyclerView.setLayoutManager(layoutManager);

      adapter = new PhotoAdapter(this, thumbnailSize, this);

      // Spacing is added only in grid mode.
      if (layoutMode == 1) {
        // spacing between grid cells
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
      }

      recyclerView.setAdapter(adapter);
    }

    // The content ad is loaded here and again from onDelayedAdLoad.
    LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentAd);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery197819_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration at the start of onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isParentReachable() {
    // The parent activity counts as reachable only while the material theme is enabled.
    return themeHelper.isThemeEnabled(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_index_main);
  }

  /**
   * Inner class so it reads and clears the activity's wallpaperPending; the toast appears only for
   * a change this activity started, and clearing the flag keeps later outside changes silent.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Reloads the content ad into the same layout slot used in onCreate.
    LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentAd);
  }

  /**
   * Resumes the wallpaper action for the remembered selectedItemId when the single requested
   * permission was granted; a denial or an empty result does nothing.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsWallpaper(selectedItemId);
      }

      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
