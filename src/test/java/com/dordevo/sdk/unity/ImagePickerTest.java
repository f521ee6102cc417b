/*
 * Drives ImagePickerActivity through its static entry points, as a Unity script would. A Show call
 * starts the picker from Unity's activity, and startPicker builds that picker from the started
 * intent. The test answers the picker's own request through the shadow, then checks the Unity
 * messages and the static bitmap read by CreateBitmap, GetWidth, GetHeight and GetPixels. The
 * picked result and the bitmap are static state shared between calls, so setUp clears them first.
 */
package com.dordevo.sdk.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Native graphics mode makes bitmaps hold, encode and decode real pixels, which the size and
 * colour checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
  private UnityPlayerActivity unity;

  @Before
  public void setUp() {
    unity = Robolectric.setupActivity(UnityPlayerActivity.class);
    // Static picker state outlives a single test. Before each test the game object name is set and
    // any bitmap from an earlier test is released.
    ImagePickerActivity.gameObjectName = "Picker";
    ImagePickerActivity.ReleaseBitmap();
  }

  @Test
  public void galleryPickComesBackAsPicked() throws Exception {
    ImagePickerActivity.ShowGallery();
    ImagePickerActivity picker = startPicker();

    Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
    // A gallery pick asks to open a document of any image type. The request is read with its
    // request code so that receiveResult can route the answer back to the picker.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertEquals("image/*", request.getType());
    // The picked image is a real 1200×800 PNG in a temporary file, returned as a file Uri in the
    // result data.
    shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(1200, 800))));

    // The answer is one message: game object, method, then the outcome word. The picker closes
    // itself once it has sent it.
    assertEquals(asList("Picker OnImagePicked Picked"), UnityMessages.sent());
    assertTrue(picker.isFinishing());
  }

  @Test
  public void cancelledPickComesBackAsCancelled() {
    ImagePickerActivity.ShowGallery();
    ImagePickerActivity picker = startPicker();

    // A cancelled result carries no data, yet the picker still answers Unity and closes.
    shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

    assertEquals(asList("Picker OnImagePicked Cancelled"), UnityMessages.sent());
    assertTrue(picker.isFinishing());
  }

  @Test
  public void pickedImageGivesScaledPixels() throws Exception {
    // Example: a 1200×800 pick comes back as 600×400, while the 300×200 pick below keeps its size.
    // Large images are scaled down and small ones are not.
    pick(image(1200, 800));
    ImagePickerActivity.CreateBitmap();

    assertEquals(600, ImagePickerActivity.GetWidth());
    assertEquals(400, ImagePickerActivity.GetHeight());
    assertEquals(600 * 400, ImagePickerActivity.GetPixels().length);
    // Pixels are ARGB ints, row by row, so the first is the top-left pixel of the all-blue source.
    assertEquals(Color.BLUE, ImagePickerActivity.GetPixels()[0]);

    // Releasing empties the static bitmap: both sizes read 0 and the pixel array is null until the
    // next CreateBitmap.
    ImagePickerActivity.ReleaseBitmap();
    assertEquals(0, ImagePickerActivity.GetWidth());
    assertEquals(0, ImagePickerActivity.GetHeight());
    assertNull(ImagePickerActivity.GetPixels());

    pick(image(300, 200));
    ImagePickerActivity.CreateBitmap();
    assertEquals(300, ImagePickerActivity.GetWidth());
    assertEquals(200, ImagePickerActivity.GetHeight());
  }

  @Test
  public void cameraPhotoIsReadFromItsFile() throws Exception {
    ImagePickerActivity.ShowCamera();
    ImagePickerActivity picker = startPicker();

    Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
    // The camera is told to write its photo to a file the picker chose under DCIM/Camera. The name
    // is IMG_, then eight digits, an underscore, six digits and .jpg.
    Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    File photo = new File(output.getPath());
    assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), photo.getParentFile());
    assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

    // The test plays the camera app: it creates the folder and writes a 200×100 image to that
    // exact file. It then answers with no data, so the picker must read the photo from the file it
    // named, not from the result.
    photo.getParentFile().mkdirs();
    write(bitmap(200, 100), photo);
    shadowOf(picker).receiveResult(request, Activity.RESULT_OK, null);
    ImagePickerActivity.CreateBitmap();

    assertEquals(asList("Picker OnImagePicked Picked"), UnityMessages.sent());
    // The photo is 200 pixels wide and comes back unscaled.
    assertEquals(200, ImagePickerActivity.GetWidth());
  }

  @Test
  public void pickedVideoGivesItsPathAndThumbnail() throws Exception {
    // Inserting into the media store gives a content Uri. Its DATA column gives the file path the
    // store assigned, which is what the picker should resolve the Uri to.
    ContentValues item = new ContentValues();
    item.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
    item.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
    Uri video = unity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item);
    String path;
    try (Cursor stored = unity.getContentResolver().query(video, new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
      stored.moveToFirst();
      path = stored.getString(0);
    }

    ImagePickerActivity.ShowVideoGallery();
    ImagePickerActivity picker = startPicker();
    Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
    assertEquals("video/*", request.getType());
    // The video comes back as a content Uri. The picker answers VideoPicked and keeps the resolved
    // path in its static videoFilePath, read here by reflection.
    shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(video));

    assertEquals(asList("Picker OnImagePicked VideoPicked"), UnityMessages.sent());
    assertEquals(path, ReflectionHelpers.getStaticField(ImagePickerActivity.class, "videoFilePath"));

    // A video the store no longer holds still gets an answer.
    ImagePickerActivity.ShowVideoGallery();
    picker = startPicker();
    // An id the store never held resolves to no row, so this answer is Cancelled.
    shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "999")));
    assertEquals(asList("Picker OnImagePicked VideoPicked", "Picker OnImagePicked Cancelled"), UnityMessages.sent());

    // Registers metadata for the stored path: 320×240 and a 4000 ms duration. The single frame is
    // registered at 2,000,000 microseconds, which is 2 s, half that duration.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
    ShadowMediaMetadataRetriever.addFrame(path, 2000000, bitmap(320, 240));
    // The thumbnail takes the requested 160×90 size, not the video's 320×240, with one int per
    // pixel.
    ImagePickerActivity.CreateVideoThumbnail(path, 160, 90);
    assertEquals(160, ImagePickerActivity.GetWidth());
    assertEquals(90, ImagePickerActivity.GetHeight());
    int[] pixels = ImagePickerActivity.GetPixels();
    assertEquals(160 * 90, pixels.length);

    // A path with no registered metadata leaves the previous thumbnail in place, with the same
    // width and pixels.
    ImagePickerActivity.CreateVideoThumbnail("/sdcard/Movies/missing.mp4", 64, 64);
    assertEquals(160, ImagePickerActivity.GetWidth());
    assertArrayEquals(pixels, ImagePickerActivity.GetPixels());
  }

  @Test
  public void savedImageIsWrittenAndScanned() throws Exception {
    byte[] data = {1, 2, 3};
    // The bytes are not a valid image, which shows they are written as given, without decoding.
    // The file goes under the external storage root with the given name.
    ImagePickerActivity.SaveImageData(data, "shot.png");

    File saved = new File(Environment.getExternalStorageDirectory(), "shot.png");
    assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    // The saved path is also handed to the media scanner.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
  }

  private ImagePickerActivity startPicker() {
    // The Show call started an activity from Unity's activity. Building the picker from that
    // intent with setup takes it through create, start and resume, which is when it sends its own
    // request.
    Intent start = shadowOf(unity).getNextStartedActivity();
    return Robolectric.buildActivity(ImagePickerActivity.class, start).setup().get();
  }

  private void pick(File image) {
    // Every pick goes through the gallery path and answers with a file Uri.
    ImagePickerActivity.ShowGallery();
    ImagePickerActivity picker = startPicker();
    shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(image)));
  }

  private static Bitmap bitmap(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    return bitmap;
  }

  private static File image(int width, int height) throws Exception {
    File file = File.createTempFile("image", ".png");
    write(bitmap(width, height), file);
    return file;
  }

  /**
   * PNG is lossless, so the quality argument is ignored and decoding returns the exact pixels.
   */
  private static void write(Bitmap bitmap, File file) throws Exception {
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
