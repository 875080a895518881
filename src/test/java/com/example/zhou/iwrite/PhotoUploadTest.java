/*
 * Drives the three photo screens through the file chooser their web page opens: the chrome
 * client's file-chooser callback, a gallery pick, the crop activity, and the save to the gallery.
 * Each case checks that a failing branch answers the page's callback exactly once, with null. The
 * helpers build each screen with the extras its caller sets and register a callback that records
 * every answer. Results are then fed back through the shadow activity in the order the screen
 * starts its activities, pick first and crop second. The crop output file lives in one fixed place
 * on external storage, and each case writes it before or after the crop starts to set up the state
 * it needs.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.example.zhou.iwrite.server.IWriteServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The three photo screens' chooser, crop and save steps (PushPhoto, UploadPhoto, UploadGrpPhoto). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {
    /**
     * The server is up before any screen is built, since the screens are created inside the tests
     * and helpers.
     */
    @Before
    public void start() { TestSupport.startServer(); }

    @Test
    public void aCropThatDoesNotHappenAnswersThePageWithNothing() throws Exception {
        for (Activity a : screens()) {                              // no crop activity on the device
            List<Object> answers = choose(a);
            // With activity checking on, starting an activity that nothing resolves fails; no crop
            // activity is installed, so the crop the screen tries after the pick cannot start.
            // Checking is switched off again before the next screen.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            // A one-element list holding null means the callback was answered once, with null; the
            // screen's name labels any failure.
            assertEquals(a.getClass().getSimpleName(), Collections.singletonList(null), answers);
        }
        for (Activity a : screens()) {                              // a crop backed out of; an earlier output is still there
            // A picture left at the crop output path; a cancelled crop must not pick it up and
            // answer the page with it.
            try (FileOutputStream o = new FileOutputStream(cropOut())) { o.write(IWriteServer.png("O", java.awt.Color.RED, 30, 50)); }
            List<Object> answers = choose(a);
            ShadowActivity.IntentForResult crop = pickAndCrop(a);
            shadowOf(a).receiveResult(crop.intent, Activity.RESULT_CANCELED, new Intent());
            assertEquals(a.getClass().getSimpleName(), Collections.singletonList(null), answers);
            String[] saved = new File(Environment.getExternalStorageDirectory(), str(R.string.app_photo_exstore)).list();
            // The app's gallery folder under external storage, named by app_photo_exstore, is
            // missing or empty after the cancel.
            assertTrue(a.getClass().getSimpleName(), saved == null || saved.length == 0);     // nothing kept in the gallery
        }
    }

    @Test
    public void aCropThatCannotBeSavedAnswersThePageWithNothing() throws Exception {
        for (Activity a : screens()) {                              // the gallery insert gives no Uri
            List<Object> answers = choose(a);
            ShadowActivity.IntentForResult crop = pickAndCrop(a);
            // The output is written after the crop starts, so a readable picture is present when
            // the result arrives.
            try (FileOutputStream o = new FileOutputStream(cropOut())) { o.write(IWriteServer.png("C", java.awt.Color.BLUE, 60, 102)); }
            shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
            assertEquals(a.getClass().getSimpleName(), Collections.singletonList(null), answers);
        }
        // The first screen in the list is PushPhotoActivity, the one whose crop output path is
        // cropOut.
        Activity push = screens().get(0);                           // a crop output that is no picture
        List<Object> answers = choose(push);
        ShadowActivity.IntentForResult crop = pickAndCrop(push);
        try (FileOutputStream o = new FileOutputStream(cropOut())) { o.write("not a picture".getBytes()); }
        // A result with no data intent, so only the unreadable file at the output path is left to
        // read.
        shadowOf(push).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(null), answers);
    }

    @Test
    public void aMissingPictureLeavesTheUploadPageShown() {
        for (Activity a : screens()) {                              // an image of the page fails to load
            WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.selphoto_web_container)).getChildAt(0);
            String page = shadowOf(web).getLastLoadedUrl();
            // The false argument fails only a sub-resource, an image, and not the page itself.
            HelpQaTest.failLoad(web, IWriteServer.base() + "img/missing.png", false);
            // No error page was loaded in its place and the last URL is still the upload page.
            assertNull(a.getClass().getSimpleName(), shadowOf(web).getLastLoadData());
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Where PushPhotoActivity asks the crop activity to write its output. */
    static File cropOut() { return new File(Environment.getExternalStorageDirectory(), "temp_bigphoto.jpg"); }

    /** Each screen started with the intent its caller builds (group chat, account, group list). */
    static List<Activity> screens() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // PushPhotoActivity reads the sender and receiver ids and images plus the upload address
        // from these extras; the sender image is left empty.
        Intent push = new Intent(app, PushPhotoActivity.class).putExtra("SendUid", "ZWBphoto1").putExtra("SendImg", "")
                .putExtra("RecvUid", "2002").putExtra("RecvImg", "2002").putExtra("UpImgAsp", str(R.string.upload_grpbigphoto_address));
        List<Activity> list = new ArrayList<>();
        // Each screen goes through setup, so its web view is created and attached before the tests
        // touch it.
        list.add(Robolectric.buildActivity(PushPhotoActivity.class, push).setup().get());
        list.add(Robolectric.buildActivity(UploadPhotoActivity.class, new Intent(app, UploadPhotoActivity.class)).setup().get());
        list.add(Robolectric.buildActivity(UploadGrpPhotoActivity.class, new Intent(app, UploadGrpPhotoActivity.class).putExtra("GRPID", "2004")).setup().get());
        return list;
    }

    /** The page's file input opens the chooser; returns what the page's callback is answered. */
    static List<Object> choose(Activity a) {
        // The web view is the container's first child, added to the layout when the screen is set
        // up.
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.selphoto_web_container)).getChildAt(0);
        List<Object> answers = new ArrayList<>();
        // The method reference appends every answer, so the list shows both how many times and
        // with what the page was answered.
        ValueCallback<Uri[]> page = answers::add;
        // True means the screen took the request; it starts the gallery pick at this point, which
        // pickAndCrop then reads.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null));
        return answers;
    }

    /** Picks a gallery picture; returns the crop the screen starts for it. */
    static ShadowActivity.IntentForResult pickAndCrop(Activity a) {
        // The pick started by the earlier choose call is the next started activity for result.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // After a successful pick the screen starts the crop with this action; a different action
        // fails the test here.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        return crop;
    }

    /** A picture in the device's gallery, as the picker returns it. */
    static Uri galleryPicture() {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "pick.png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a row through the content resolver yields a gallery Uri, which the screen
        // receives as the picked picture.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }
}
