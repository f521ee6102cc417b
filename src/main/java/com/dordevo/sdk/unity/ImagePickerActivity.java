/*
 * Lets Unity pick an image from the gallery, take a photo with the camera or pick a video, then
 * hands back the result through static state. Each Show* method sets showMode and, on the UI
 * thread, starts this activity, whose onCreate launches the matching system intent.
 * onActivityResult stores imageUri or videoFilePath. CreateBitmap or CreateVideoThumbnail then
 * decode into bitmap and pixels, which GetPixels, GetWidth and GetHeight expose until
 * ReleaseBitmap drops them.
 */
package com.dordevo.sdk.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts the picker selected by showMode, reports the outcome to gameObjectName through
 * OnImagePicked, then finishes.
 */
@SuppressLint("InlinedApi")
public class ImagePickerActivity extends Activity {
  /**
   * Request codes passed to startActivityForResult and matched again in onActivityResult.
   */
  public static final int REQUEST_GALLERY = 0;
  public static final int REQUEST_CAMERA = 100;
  public static final int REQUEST_VIDEO_GALLERY = 200;

  public static String gameObjectName;
  /**
   * bitmap and pixels are filled together by CreateBitmap or CreateVideoThumbnail and cleared
   * together by ReleaseBitmap.
   */
  private static Bitmap bitmap;
  /**
   * ARGB ints row by row, width times height entries.
   */
  private static int[] pixels;
  public static ImagePickerActivity instance;
  private static final int SHOW_GALLERY = 0;
  private static final int SHOW_CAMERA = 1;
  private static final int SHOW_VIDEO_GALLERY = 2;

  /**
   * Static because onCreate reads it after the activity starts; each Show* sets it before posting
   * the start.
   */
  private static int showMode = SHOW_GALLERY;
  
  /**
   * maxWidth and maxHeight are the bounds above which CreateBitmap decodes at a reduced sample
   * size.
   */
  public static int maxWidth = 512;
  public static int maxHeight = 512;
  
  private static Uri imageUri;
  private static Uri videoUri;
  
  /**
   * Filled from the picked video's DATA column.
   */
  private static String videoFilePath = "";
  
  public static void ShowGallery() {
    showMode = SHOW_GALLERY;
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
              Intent pickIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ImagePickerActivity.class);
              UnityPlayer.currentActivity.startActivity(pickIntent);
            }
        });
  }
  
  public static void ShowCamera() {
	  showMode = SHOW_CAMERA;
	  
	    Date date = new Date(System.currentTimeMillis());
	    SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
	    String filename = dateFormat.format(date) + ".jpg";
	    // Timestamped file under DCIM/Camera on external storage; the camera app writes the photo
	    // there through EXTRA_OUTPUT, and CreateBitmap later reads it back through imageUri.
	    imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera", filename));
	  
	  // show camera
	  UnityPlayer.currentActivity.runOnUiThread(new Runnable()
	  {
	      public void run()
	      {
	      	Intent pickIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ImagePickerActivity.class);
	    	UnityPlayer.currentActivity.startActivity(pickIntent);
	      }
	  });
  }
  
  public static void ShowVideoGallery() {
    showMode = SHOW_VIDEO_GALLERY;
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
              Intent pickIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ImagePickerActivity.class);
              UnityPlayer.currentActivity.startActivity(pickIntent);
            }
        });
  }
  
  /**
   * Null before any successful decode and after ReleaseBitmap.
   */
  public static int[] GetPixels() {
    return pixels;
  }

  public static int GetWidth() {
    if (bitmap != null) {
      return bitmap.getWidth();
    }
    return 0;
  }

  public static int GetHeight() {
    if (bitmap != null) {
      return bitmap.getHeight();
    }
    return 0;
  }

  public static void ReleaseBitmap() {
    bitmap = null;
    pixels = null;
  }
  
  /**
   * Writes the bytes to the named file at the external storage root, then asks the media scanner
   * to index it as PNG; errors are only logged.
   */
  public static void SaveImageData(byte[] imagerawdata, String filename) {
    String path = Environment.getExternalStorageDirectory()+ "/"+filename;
    try {
      try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
        bos.write(imagerawdata);
        bos.flush();
      }

      String [] paths = {path};
      String [] types = {"image/png"};
      MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(), paths, types, null);

    } catch (Exception e) {
      Log.d("Unity", "SaveImageData error");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept so onActivityResult can call finishActivity on this instance.
    instance = this;
    

    if (showMode == SHOW_GALLERY) {
    	// Below KitKat the action is replaced with GET_CONTENT; from KitKat OPEN_DOCUMENT is used,
    	// whose URIs can take the persistable permission asked for in onActivityResult.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    		Intent intent = new Intent(Intent.ACTION_PICK);
    		intent.addCategory(Intent.CATEGORY_OPENABLE);
    		intent.setAction(Intent.ACTION_GET_CONTENT);
    		intent.setType("image/*");
    		startActivityForResult(intent, REQUEST_GALLERY);
    	} else {
    		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    		intent.addCategory(Intent.CATEGORY_OPENABLE);
    		intent.setType("image/*");
    		startActivityForResult(intent, REQUEST_GALLERY);
    	}
    } else if (showMode == SHOW_VIDEO_GALLERY) {
        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_VIDEO_GALLERY);
    } else if (showMode == SHOW_CAMERA) {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    	startActivityForResult(intent, REQUEST_CAMERA);
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
      imageUri = data.getData();
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    	  UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
      } else {
    	  // Only the read/write grant bits returned by the picker are kept, since
    	  // takePersistableUriPermission accepts no others; persisting keeps the URI readable
    	  // after this activity finishes, e.g. when CreateBitmap opens it later.
    	  final int flag= data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	  this.getContentResolver().takePersistableUriPermission(imageUri, flag);
    	  UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
      }
      

    } else if (requestCode == REQUEST_VIDEO_GALLERY && resultCode == Activity.RESULT_OK) {
        try {
        	videoUri = data.getData();

            // The DATA column gives a filesystem path, the form
            // ThumbnailUtils.createVideoThumbnail takes.
            Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(videoUri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
            try {
              cursor.moveToFirst();

              videoFilePath = cursor.getString(0);
            } finally {
              cursor.close();
            }

            UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "VideoPicked");
            
        } catch (Exception e) {
            e.printStackTrace();
            // A video whose path can't be read comes back as no pick, so Unity isn't left waiting.
            UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Cancelled");
        }
    } else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
        } catch (Exception e) {
            e.printStackTrace();
        }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Cancelled");
    }
    
    // Ends any child started with this request code, then closes this activity whatever the
    // outcome.
    instance.finishActivity(requestCode);
    super.finish();
    Log.d("Unity", "finish");
  }

  /**
   * extractThumbnail scales and center-crops the frame to exactly width by height; if no frame can
   * be read, the exception is logged and bitmap and pixels keep their previous values.
   */
  public static void CreateVideoThumbnail(String filepath, int width, int height) {
    try {
      Bitmap frame = ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Video.Thumbnails.MINI_KIND);
      Bitmap thumbnail = ThumbnailUtils.extractThumbnail(frame, width, height);

      int rWidth = thumbnail.getWidth();
      int rHeight = thumbnail.getHeight();
      
      ImagePickerActivity.pixels = new int[rWidth * rHeight];
      thumbnail.getPixels(ImagePickerActivity.pixels, 0, rWidth, 0, 0, rWidth, rHeight);
      bitmap = thumbnail;

    } catch (Exception e) {
      Log.d("Unity", e.toString());
      e.printStackTrace();
    }
  }
  
  public static void CreateBitmap() {
    try {
      InputStream is = UnityPlayer.currentActivity.getContentResolver().openInputStream(imageUri);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The bounds-only pass reads the size without allocating pixels, and a fresh stream is
      // opened for the real decode because this one has been consumed.
      options.inJustDecodeBounds = true;
      
      BitmapFactory.decodeStream(is, null, options);
      is.close();

      int height = options.outHeight;
      int width = options.outWidth;
      int scale = 1;
      
      is = UnityPlayer.currentActivity.getContentResolver().openInputStream(imageUri);
      // Example: 2048x1024 with 512 bounds means width > height, so scale = round(1024/512) = 2
      // and the decode comes back at about 1024x512; images within both bounds decode at full
      // size.
      if(height > maxHeight || width > maxWidth) {
    	  if (width > height) {
    		  scale = Math.round((float)height / maxHeight);
    	  } else {
    		  scale = Math.round((float)width / maxWidth);
    	  }
    	  
    	  BitmapFactory.Options opt = new BitmapFactory.Options();
    	  opt.inSampleSize = scale;
    	  
    	  bitmap = BitmapFactory.decodeStream(is, null, opt);
      } else {
      	bitmap = BitmapFactory.decodeStream(is);
      }
      is.close();
      
      int rWidth = bitmap.getWidth();
      int rHeight = bitmap.getHeight();
      
      ImagePickerActivity.pixels = new int[rWidth * rHeight];
      bitmap.getPixels(ImagePickerActivity.pixels, 0, rWidth, 0, 0, rWidth, rHeight);
    } catch (Exception e) {
      Log.d("Unity", e.toString());
      e.printStackTrace();
    }
  }

}
