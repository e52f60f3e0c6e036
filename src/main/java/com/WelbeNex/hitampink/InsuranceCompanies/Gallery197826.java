/*
 * Shows a grid of photo thumbnails taken from asset files named in string array resources, and
 * lets the user open, share or set each photo as wallpaper. onCreate sizes square cells from the
 * display and hands them to PhotoAdapter, whose view holders report taps to openPhoto and build a
 * long-press menu. onContextItemSelected reads the menu's group and item ids to pick an action and
 * a photo index. Setting a wallpaper may wait on a storage permission request, so the index is
 * kept in selectedPosition until onRequestPermissionsResult resumes it. wallpaperPending links a
 * direct wallpaper write to WallpaperReceiver, which shows a success toast when the system reports
 * the change.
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
import android.support.v4.content.ContextCompat;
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

public class Gallery197826 extends AndromoActivity implements PhotoClickListener
{
	Gallery197826.PhotoAdapter adapter;

	protected RecyclerView recyclerView;

	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Set to 2 before a permission request, the only code onRequestPermissionsResult handles
	 * itself.
	 */
	int permissionRequestCode;

	/**
	 * Photo index kept across the asynchronous permission request so the granted result can act on
	 * the same photo.
	 */
	private int selectedPosition;

	private int lastIndex=-1;

	/**
	 * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast,
	 * so the success toast is shown just for changes this activity made.
	 */
	private boolean wallpaperPending=false;

	private final BroadcastReceiver wallpaperReceiver=new WallpaperReceiver();

	/**
	 * Side length in pixels of each square thumbnail, computed in onCreate.
	 */
	private int itemSize=0;

	private int spanCount=0;

	/**
	 * 1 selects a grid; 0 and any other value select a single-column list.
	 */
	private int layoutMode=1;

	private static AndromoActivity.ThemeHelper themeHelper=new AndromoActivity.ThemeHelper();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final IntentFilter filter=new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered for the whole activity lifetime; onDestroy unregisters the same receiver
		// instance.
		registerReceiver(wallpaperReceiver,filter);

		if (defaultTitleId == -1)
			defaultTitleId=AdSlotProvider.getDefaultTitleId(this);

		setToolbarTitle(R.string.Gallery197826_activity_title);

		recyclerView=(RecyclerView)findViewById(R.id.recycler);

		if (recyclerView != null)
		{
			Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// Example: a 1000x1920 display gives min(333, 640) = 333, then 1000/333 = 3 columns,
			// but 3 < 3.003, so spanCount becomes 4 and itemSize becomes 1000/4 = 250. For 1080
			// wide, 360 divides exactly and 3 columns stay.
			itemSize=Math.min(display.getWidth()/3,display.getHeight()/3);
			spanCount=display.getWidth()/itemSize;

			if (spanCount<((double)display.getWidth()/itemSize))
				spanCount++;
			// Recomputed so the columns fill the full width instead of leaving a leftover strip.
			itemSize=display.getWidth()/spanCount;

			recyclerView.setHasFixedSize(true);

			switch(layoutMode)
			{
				case 0:
						layoutManager=new LinearLayoutManager(this);
						break;

				case 1:
						layoutManager=new GridLayoutManager(this,spanCount);
						break;

				default:
						layoutManager=new LinearLayoutManager(this);
						break;
			}
			recyclerView.setLayoutManager(layoutManager);

			// The activity is passed as the click listener, so taps reach openPhoto.
			adapter=new PhotoAdapter(this,itemSize,this);

			if (layoutMode == 1)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this,4.0F));
			recyclerView.setAdapter(adapter);
		}

		/* Ad loading code start */
		LinearLayout layout=(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this,layout);
		/* Ad loading code end */
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/* Ad loading code start */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout=(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this,layout);
	}
	/* Ad loading code end */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
	{
		switch(requestCode)
		{
			// Code 2 matches the storage permission requests made from the wallpaper menu action.
			case 2:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsWallpaper(selectedPosition);
				}
				// selectedPosition was stored in onContextItemSelected before the request was
				// made.
				return;

			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				return;
		}
	}

	private static String uniqueFileUrl(String dir,String name,String extension)
	{
		File file=new File(dir,name + extension);
		int counter=0;

		while(file.exists())
			file=new File(dir,name + (++counter) + extension);
		return "file://" + dir + File.separator + name + (counter > 0 ? counter : "") + extension;
	}

	/**
	 * Maps a photo index to its asset path using the full-size photo_files array. The index must
	 * lie within that array; an empty entry yields an empty path, which callers treat as no photo.
	 */
	private String getAssetPath(int id)
	{
		String path="";

		String[] arr=getResources().getStringArray(R.array.Gallery197826_photo_files);

		if (arr[id] != "")
			path="Gallery197826/gallery_950719_714959_197826/" + arr[id];
		return path;
	}

	/**
	 * Copies the photo's asset into a folder under the public Pictures directory under a unique
	 * name, asks the media scanner to index it, and returns the file URI. It returns null when
	 * there is no path or the copy fails.
	 */
	private Uri copyToPictures(int id,boolean isWallpaper)
	{
		Uri uri=null;
		String path=getAssetPath(id);

		if (path != "")
			uri=Uri.parse(path);

		if (uri != null)
		{
			File file;
			String fname=null;
			String extension=null;
			String uriPath=uri.getLastPathSegment();

			// Takes the extension from the last dot, for example ".png" from ".../photo.png".
			extension=uriPath.substring(uriPath.lastIndexOf("."));
			if (isWallpaper)
			{
				if (uriPath == null || "".equals(uriPath))
				{
					fname="wallpaper";
					extension=".jpg";
				} else
				{
					fname="wallpaper";
					extension=uriPath.substring(uriPath.lastIndexOf("."));
				}
			} else
			{
				if (uriPath == null || "".equals(uriPath))
				{
					fname="image";
					extension=".jpg";
				} else
					fname=uriPath;
			}

			// From FROYO on, the platform's public Pictures directory is used; older builds build
			// the same location by hand under external storage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),File.separator + "BLACKPINK");
			else
				file=new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "BLACKPINK");

			if (!file.exists())
				file.mkdirs();

			String uniqueUrl=file.getAbsolutePath();

			// Turns the folder into a file URL whose name does not clash with an existing file.
			if (uniqueUrl != null)
				uniqueUrl=uniqueFileUrl(uniqueUrl,fname,extension);
			uri=null;

			if (uniqueUrl != null)
			{
				uri=Uri.parse(uniqueUrl);

				if (uri != null)
					file=new File(uri.getPath());
				else
					file=null;
			} else
				file=null;

			if (file != null)
			{
				try
				{
					// AssetManager.openFd works only for assets stored uncompressed; otherwise it
					// throws an IOException, which is caught below.
					copyAsset(getResources().getAssets().openFd(path),file);

					// The scan makes the copy show up in MediaStore, which setAsWallpaper queries
					// right after.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
				} catch(IOException e)
				{
					e.printStackTrace();
					// There is no copy to hand on.
					uri=null;
				}
			}
		}
		return uri;
	}

	/**
	 * Streams the asset into dstFile in 8 KB chunks until read returns -1. Read, write and close
	 * errors are logged and rethrown, so the caller sees any failure.
	 */
	private static void copyAsset(AssetFileDescriptor assetFD,File dstFile)
		throws IOException
	{
		InputStream in=null;
		OutputStream out=null;

		try
		{
			byte[] buffer=new byte[8192];
			int read;

			in=new BufferedInputStream(assetFD.createInputStream());
			out=new BufferedOutputStream(new FileOutputStream(dstFile));

			while((read=in.read(buffer)) != -1)
				out.write(buffer,0,read);
		} catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		} finally
		{
			try
			{
				if (in != null)
					in.close();

				if (out != null)
					out.close();
			} catch(IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Has two routes. From GINGERBREAD on, or when WallpaperHelper asks for a chooser, it copies
	 * the photo, resolves a MediaStore content URI for it and offers it through an
	 * ACTION_ATTACH_DATA chooser. Otherwise it writes the asset straight to WallpaperManager and
	 * relies on WallpaperReceiver to confirm.
	 */
	private void setAsWallpaper(int id)
	{
		Uri uri=null;

		if (wallpaperSupported)
		{
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.useSetAsChooser())
			{
				if (wallpaperSupported)
				{
					String path=getAssetPath(id);

					if (path != "")
					{
						uri=copyToPictures(id,wallpaperSupported);
						if (uri == null)
						{
							Toast.makeText(this,R.string.failed_to_set_wallpaper,Toast.LENGTH_LONG).show();
							return;
						}

						File file=new File(uri.getPath());
						String filePath=file.getAbsolutePath();

						// Looks up the MediaStore row whose DATA column equals the copied file's
						// path, so that other apps receive a content URI instead of a file path.
						Cursor c=getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Images.Media._ID },MediaStore.Images.Media.DATA + "=? ",new String[] { filePath },null);

						if (c != null && c.moveToFirst())
						{
							int imageID;
							imageID=c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
							uri=Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,String.valueOf(imageID));
						} else
						{
							// If the scan has not indexed the file yet, a row is inserted by hand
							// to get a content URI.
							if (file.exists())
							{
								ContentValues values=new ContentValues();

								values.put(MediaStore.Images.Media.DATA,filePath);
								uri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
							} else
								uri=null;
						}
						if (c != null)
							c.close();

						if (uri != null)
						{
							Intent intent=new Intent(Intent.ACTION_ATTACH_DATA);

							intent.setDataAndType(uri,"image/*");
							intent.putExtra("mimeType","image/*");
							// The grants let the receiving app open the content URI without its
							// own storage permission.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							intent=Intent.createChooser(intent,getString(R.string.set_as_chooser_title));
							// NEW_TASK is added to the chooser intent, not to the inner
							// ATTACH_DATA intent.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();
							try
							{
								startActivity(intent);
							} catch(ActivityNotFoundException e)
							{
								// Reached when no app handles the chooser. WallpaperHelper's
								// fallback takes priority over the direct write below.
								if (WallpaperHelper.hasFallback())
								{
									/* Set as wallpaper was not available */
									WallpaperHelper.showFallback(this);
									return;
								}

								try
								{
									if (path != "")
									{
										try
										{
											// Set before setStream so the wallpaper-changed
											// broadcast it triggers finds the flag; it is cleared
											// on failure so no success toast follows.
											wallpaperPending=true;
											InputStream ins=getResources().getAssets().open(path);
											WallpaperManager.getInstance(this).setStream(ins);
											ins.close();

											getActivityTitleForAnalytics();
										} catch(IOException ie)
										{
											wallpaperPending=false;
											Toast.makeText(this,R.string.failed_to_set_wallpaper,Toast.LENGTH_LONG).show();
										}
									}
								} catch(NullPointerException npe)
								{}
							}
						}
					}
				}
			} else
			{
				// Direct route: no file copy or MediaStore entry is needed, because the stream
				// goes straight from the asset.
				String path=getAssetPath(id);

				if (path != "")
				{
					try
					{
						wallpaperPending=true;
						InputStream in=getResources().getAssets().open(path);
						WallpaperManager.getInstance(this).setStream(in);
						in.close();

						getActivityTitleForAnalytics();
					} catch(IOException e)
					{
						wallpaperPending=false;
						Toast.makeText(this,R.string.failed_to_set_wallpaper,Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the adapter position given in onCreateContextMenu. For NO_POSITION
		// there is no photo to act on.
		int index=item.getItemId();

		if (index == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);
		// Group ids match PhotoViewHolder.onCreateContextMenu: 1 is wallpaper and 3 is share.
		switch(item.getGroupId())
		{
			case 1:
				{
					if (wallpaperSupported)
					{
						boolean isWritable=true;
						// The code and index are stored so the permission callback can finish the
						// action for the same photo.
						permissionRequestCode=2;
						selectedPosition=index;

						/* Request to write external storage allowed? */
						if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						{
							/* Request access to write external storage */
							if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								String message=getString(R.string.file_save_permission_request);

								isWritable=false;

								DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,int which)
									{
										switch(which)
										{
											case DialogInterface.BUTTON_NEGATIVE:
												break;

											case DialogInterface.BUTTON_POSITIVE:
													// Uses the stored request code, so the callback
													// routes it to case 2 like the direct request below.
													ActivityCompat.requestPermissions(Gallery197826.this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },permissionRequestCode);
													break;
										}
									}
								};

								new android.support.v7.app.AlertDialog.Builder(this)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok,listener)
									.setNegativeButton(android.R.string.cancel,listener)
									.create()
									.show();
							} else
							{
								isWritable=false;

								ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },2);
							}
						}

						// Runs at once only when permission was already granted; otherwise
						// onRequestPermissionsResult does it after the user answers.
						if (isWritable)
							setAsWallpaper(index);
						return true;
					} else
						return true;
				}

			// Group 2 is never added to the menu; it falls through to return true.
			case 2:
				break;

			case 3:
				{
					if (shareSupported)
					{
						Intent share=null;

						if (shareSupported)
						{
							share=new Intent(Intent.ACTION_SEND);
							share.setType("image/jpeg");

							String path=getAssetPath(index);

							if (path != "")
							{
								// The asset path is appended to the content provider URI, so the
								// receiving app reads the file through that provider. The MIME
								// type is always image/jpeg.
								share.putExtra(Intent.EXTRA_STREAM,Uri.parse("content://com.WelbeNex.hitampink.InsuranceCompanies.provider.FileAssetProvider/" + path));
								share=Intent.createChooser(share,getString(R.string.share_using));
							} else
								share=null;
						}

						if (share != null)
						{
							startActivity(share);
							return true;
						}
					}
					// Reached when there is no asset path; the item still counts as handled.
					break;
				}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private static final boolean shareSupported=true;
	/**
	 * Evaluated once, when the class loads, for all instances and view holders.
	 */
	private final static boolean wallpaperSupported=!DeviceCapabilities.isWallpaperRestricted();

	/**
	 * -1 means no title id has been fetched yet; onCreate then asks AdSlotProvider.
	 */
	int defaultTitleId=-1;

	/**
	 * Supplies square thumbnail cells from the photo_index_files array. A position in that array
	 * is the same index used for the full-size file in photo_files, in openPhoto and in the
	 * context menu.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		private final LayoutInflater inflater;

		private ImageLoader imageLoader=null;

		Resources resources;

		String[] photoFiles;

		int photoArrayRes=R.array.Gallery197826_photo_index_files;

		private int itemSize;

		private PhotoClickListener listener;

		/**
		 * Forwards taps to the listener. It attaches a context menu only when at least one menu
		 * action is enabled.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnCreateContextMenuListener
		{
			ImageView thumbnail=null;

			private PhotoClickListener listener;

			public PhotoViewHolder(View itemView,int itemSize,PhotoClickListener listener)
			{
				super(itemView);

				this.listener=listener;
				itemView.setOnClickListener(this);

				if (wallpaperSupported || shareSupported)
					itemView.setOnCreateContextMenuListener(this);

				thumbnail=(ImageView)itemView.findViewById(R.id.thumbnail);

				if (thumbnail != null)
				{
					// Forces each thumbnail to the square size computed in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemSize,itemSize));
				}
			}

			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// May be RecyclerView.NO_POSITION while the item is being removed or a layout
					// is pending; the value is passed on unchanged.
					int position=getAdapterPosition();
					listener.openPhoto(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu contextMenu,View v,ContextMenu.ContextMenuInfo contextMenuInfo)
			{
				// The adapter position becomes the menu item id and the group id names the action;
				// onContextItemSelected decodes both.
				int id=getAdapterPosition();

				contextMenu.setHeaderTitle(R.string.photo_context_menu_title);

				if (wallpaperSupported)
					contextMenu.add(1,id,0,R.string.photo_context_menu_wallpaper);
				if (shareSupported)
					contextMenu.add(3,id,0,R.string.photo_context_menu_share);
			}
		}

		public PhotoAdapter(Context context,int size,PhotoClickListener itemListener)
		{
			inflater=LayoutInflater.from(context);

			imageLoader=ImageLoader.getInstance(context);
			resources=context.getResources();

			// The thumbnail list is read once here; getItemCount depends on it.
			photoFiles=resources.getStringArray(photoArrayRes);

			itemSize=size;

			listener=itemListener;
		}

		@Override
		public Gallery197826.PhotoAdapter.PhotoViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
		{
			View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry,parent,false);

			return new Gallery197826.PhotoAdapter.PhotoViewHolder(view,itemSize,listener);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,int position)
		{
			final Gallery197826.PhotoAdapter.PhotoViewHolder viewHolder=(Gallery197826.PhotoAdapter.PhotoViewHolder)holder;
			String imagePath;

			if (viewHolder != null && viewHolder.thumbnail != null)
			{
				// Uses the same asset folder prefix as getAssetPath, but with the thumbnail array.
				imagePath="Gallery197826/gallery_950719_714959_197826/" + photoFiles[position];

				BitmapDrawable drawable=null;
				ImageLoadTask imageLoadTask=new ImageLoadTask(viewHolder.thumbnail,imagePath);

				// The tag is set before loadDrawable so it is already in place when a load result
				// comes back. A null tag means the thumbnail was filled at once.
				viewHolder.thumbnail.setTag(imagePath);
				drawable=imageLoader.loadDrawable(imagePath,imageLoadTask);

				if (drawable != null)
				{
					viewHolder.thumbnail.setImageDrawable(drawable);
					viewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public int getItemCount()
		{
			return photoFiles.length;
		}
	}

	/**
	 * Inner class, so it reads and clears the enclosing activity's wallpaperPending flag.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			if (wallpaperPending)
			{
				wallpaperPending=false;
				Toast.makeText(context,R.string.wallpaper_set_successfully,Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void openPhoto(int index)
	{
		try
		{
			// Looked up by name, so if the detail class is absent the exception is swallowed and
			// the tap does nothing.
			Class<?> clazz=Class.forName("com.WelbeNex.hitampink.InsuranceCompanies.Gallery197826_Content");
			Intent detailIntent=new Intent(this,clazz);

			// CLEAR_TOP reuses an existing detail activity in the task; index_position carries the
			// tapped adapter position.
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("index_position",index);

			ActivityLauncher.launch(this,detailIntent);
		} catch(ClassNotFoundException e)
		{}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to a parent is offered only when the material theme is enabled.
		return themeHelper.isThemeEnabled(this,"material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery197826_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type label reported with analytics, alongside the title from
		// getActivityTitleForAnalytics.
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activities are named by a string array resource instead of in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
