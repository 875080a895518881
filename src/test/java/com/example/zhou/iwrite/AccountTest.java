/*
 * Robolectric tests that drive RegUserActivity, UserAddInfoActivity and UploadPhotoActivity
 * against a local HTTP server started once for the class. ServerState seeds and inspects the
 * server's user records, prefs() and str() read the app's preferences and strings, and waitUntil
 * polls until a background reply has reached the views. Each test builds its own activity and
 * checks the screen text, the stored preferences and the server's records after every step. Users
 * made through knownUser get ids from System.nanoTime, so the tests can share one server without
 * clashing.
 */
package com.example.zhou.iwrite;

import static com.example.zhou.iwrite.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.zhou.iwrite.server.IWriteServer;

import java.awt.Color;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens against the replacement server: registration, profile, binding, head photo. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs once before every test in the class, so they all talk to one server and share its
     * records.
     */
    @BeforeClass
    public static void server() {
        startServer();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * setup() takes the activity through create, start and resume, so its start-up requests are
     * already running when this returns.
     */
    private static RegUserActivity regUser() {
        return Robolectric.buildActivity(RegUserActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegUserActivity.class)).setup().get();
    }

    /**
     * The test takes the save button's return to enabled as the sign that the save reply has been
     * handled.
     */
    private static void saveRegistration(RegUserActivity a, String netName, int grade) {
        type(a, R.id.et_net_name, netName);
        ((Spinner) a.findViewById(R.id.spinner_user_grade)).setSelection(grade);
        a.findViewById(R.id.btn_save_reguser).performClick();
        waitUntil(() -> a.findViewById(R.id.btn_save_reguser).isEnabled());
    }

    /** A user the server knows (registered as RegUserActivity posts it) and the app's preferences for it. */
    private static String knownUser(String netName, int grade, int score) throws Exception {
        // The user is registered on the server and then saved the way RegUserActivity posts it;
        // the grade goes to the server as its grade_items text and into preferences as its index.
        String uid = "ZWB" + System.nanoTime();
        registeredUser(uid, netName, score);
        prefs().edit().putInt(str(R.string.user_grade), grade).commit();
        assertEquals(200, ServerState.post("save_reguser.asp", "username", uid, "netname", netName,
                "grade", RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.grade_items)[grade], "score", "500"));
        return uid;
    }

    @Test
    public void registerANetNameWithItsGrade() throws Exception {
        RegUserActivity a = regUser();
        saveRegistration(a, "小雨", 2);
        assertEquals("用户信息保存成功！", text(a, R.id.tv_result));
        // The expected toast text includes its surrounding spaces, so the comparison is exact.
        assertEquals("   赠送积分 500    ", ShadowToast.getTextOfLatestToast());
        String uid = prefs().getString(str(R.string.user_key), "");
        // The id is produced by the activity during the save; only its "ZWB" prefix is fixed.
        assertTrue(uid, uid.startsWith("ZWB"));
        assertEquals("小雨", prefs().getString(str(R.string.net_name), ""));
        assertEquals(2, prefs().getInt(str(R.string.user_grade), -1));
        assertEquals(500, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals("小雨", ServerState.user(uid, "netname"));
        // Grade index 2 reaches the server as its text, 三年级.
        assertEquals("三年级", ServerState.user(uid, "grade"));
        assertEquals(500, ServerState.user(uid, "score"));
    }

    @Test
    public void profileShowsTheServerFiguresAndTheHeadPhoto() throws Exception {
        String uid = knownUser("小星", 0, 0);
        String[] counts = {"fansnum", "connum", "asknum", "answernum", "gooduser"};
        // Sets fansnum through gooduser to 1 through 5, so the profile line must list them in that
        // order with those numbers.
        for (int i = 0; i < counts.length; i++) ServerState.count(uid, counts[i], i + 1);
        String save = ServerState.upload(str(R.string.upload_photo_address), IWriteServer.png("HEAD", Color.ORANGE, 60, 40), "userid", uid);
        // The imgurl parameter of the save address is the server-side path of the uploaded
        // picture.
        String path = Uri.parse(save).getQueryParameter("imgurl");
        CacheInfoMgr.Instance().setUserServImgPath(RuntimeEnvironment.getApplication(), path);   // as the user state leaves it

        RegUserActivity a = regUser();
        waitUntil(() -> text(a, R.id.tv_userinfo).contains("粉丝"));
        assertEquals("（ 粉丝：1 关注：2 求助：3 答复：4 答优指数：5 ）", text(a, R.id.tv_userinfo));
        assertEquals(uid, text(a, R.id.tv_idinfo));
        // The id stays hidden until btn_more is pressed.
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.tv_idinfo).getVisibility());
        a.findViewById(R.id.btn_more).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_idinfo).getVisibility());
        ImageView photo = a.findViewById(R.id.iv_user_img);
        waitUntil(() -> {      // the uploaded 60x40 picture from img_ip_address, not the square placeholder
            Drawable d = photo.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() > ((BitmapDrawable) d).getBitmap().getHeight();
        });
    }

    @Test
    public void bindTheAccountAndRecoverItOnAFreshInstall() throws Exception {
        String uid = knownUser("小月", 3, 0);
        String name = "yue" + System.nanoTime() % 100000;
        RegUserActivity reg = regUser();
        reg.findViewById(R.id.ibtn_id_add).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(reg).getNextStartedActivityForResult();
        // Request code 9 is the one RegUserActivity uses to start the binding screen.
        assertEquals(9, bind.requestCode);
        UserAddInfoActivity a = Robolectric.buildActivity(UserAddInfoActivity.class, bind.intent).setup().get();
        type(a, R.id.et_adduser, name);
        type(a, R.id.et_password, "abc123");
        type(a, R.id.et_password1, "abc123");
        a.findViewById(R.id.btn_saveaddinfo).performClick();
        // Waits for the server's reply to be written into tv_setinfo before the checks.
        waitUntil(() -> text(a, R.id.tv_setinfo).contains("success"));
        assertEquals("success：账户信息保存成功！", text(a, R.id.tv_setinfo));
        // The binding must reach the server record itself, not just the screen.
        assertEquals(name, ServerState.user(uid, "addname"));
        assertEquals("abc123", ServerState.user(uid, "password"));

        prefs().edit().clear().commit();                            // a fresh install
        UserAddInfoActivity b = Robolectric.buildActivity(UserAddInfoActivity.class).setup().get();
        type(b, R.id.et_adduserfind, name);
        type(b, R.id.et_passwordfind, "abc123");
        b.findViewById(R.id.btn_findaddinfo).performClick();
        // Recovering by name and password first shows the account found, with its grade as text,
        // and turns the button into the apply action.
        waitUntil(() -> text(b, R.id.tv_result).startsWith("(successfull!)"));
        assertEquals("(successfull!)用户名：小月;年级：四年级", text(b, R.id.tv_result));
        assertEquals(str(R.string.applydacc_txt), text(b, R.id.btn_findaddinfo));
        b.findViewById(R.id.btn_findaddinfo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the confirmation button before the
        // results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("账户启用完成，请继续使用！", text(b, R.id.tv_result));
        // After applying, the preferences hold the original id, name and grade index.
        assertEquals(uid, prefs().getString(str(R.string.user_key), ""));
        assertEquals("小月", prefs().getString(str(R.string.net_name), ""));
        assertEquals(3, prefs().getInt(str(R.string.user_grade), 0));
    }

    @Test
    public void uploadTheHeadPhotoThroughTheServersPage() throws Exception {
        String uid = knownUser("小光", 1, 100);
        RegUserActivity reg = regUser();
        reg.findViewById(R.id.iv_user_img).performClick();
        ShadowActivity.IntentForResult up = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(CacheInfoMgr.INTENT_REQUEST_UPPHOTO, up.requestCode);
        UploadPhotoActivity a = Robolectric.buildActivity(UploadPhotoActivity.class, up.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.selphoto_web_container)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page address is the upload address with the current user's id as a query parameter.
        assertEquals(str(R.string.upload_photo_address) + "?userid=" + uid, page);
        // The served page must contain a file input for the user to pick a picture.
        assertTrue(IWriteServer.fetch(page.substring(IWriteServer.base().length())).contains("type=\"file\""));

        byte[] png = IWriteServer.png("ME", Color.BLUE, 50, 50);    // the page's part: post the file, then navigate
        String save = ServerState.upload(str(R.string.upload_photo_address), png, "userid", uid);
        // Returning true means the activity handles the save address itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, save));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("赠送积分 200\n" + str(R.string.app_score_tip), dialogMessage());
        // 100 from knownUser plus the 200 bonus gives 300.
        assertEquals(300, prefs().getInt(str(R.string.user_score_key), 0));
        String path = (String) ServerState.user(uid, "imgurl");
        assertEquals(Uri.parse(save).getQueryParameter("imgurl"), path);
        // The bytes served at img_ip_address plus the stored path must equal the uploaded PNG.
        assertArrayEquals(png, ServerState.get(str(R.string.img_ip_address) + path));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The activity finishes with result code 16 and "ok" under the extra "result".
        assertEquals(16, shadowOf(a).getResultCode());
        assertEquals("ok", shadowOf(a).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void bonusesOnlyOnceAndTheEmptyName() throws Exception {
        RegUserActivity a = regUser();
        // A name made only of spaces is refused by a dialog before any request is sent, so no user
        // id is stored.
        type(a, R.id.et_net_name, "   ");
        a.findViewById(R.id.btn_save_reguser).performClick();
        assertEquals("请填写用户名(必填)", dialogMessage());
        assertEquals("", prefs().getString(str(R.string.user_key), ""));   // nothing sent

        saveRegistration(a, "小一", 0);
        String uid = prefs().getString(str(R.string.user_key), "");
        // Saving again updates the name on the server but leaves the score at the first bonus of
        // 500.
        saveRegistration(a, "小二", 1);                             // a second save: no second 500
        assertEquals("用户信息保存成功！", text(a, R.id.tv_result));
        assertEquals("小二", ServerState.user(uid, "netname"));
        assertEquals(500, ServerState.user(uid, "score"));
        assertEquals(500, prefs().getInt(str(R.string.user_score_key), 0));

        // a head photo when one is already there: saved, but no second 200
        File old = RuntimeEnvironment.getApplication().getDatabasePath("old.jpg");
        // Creates an empty file in the database directory and points the photo preference at it,
        // so the upload screen sees an existing head photo.
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        prefs().edit().putString(str(R.string.user_photo_file), "old.jpg").commit();
        UploadPhotoActivity up = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) up.findViewById(R.id.selphoto_web_container)).getChildAt(0);
        String save = ServerState.upload(str(R.string.upload_photo_address), IWriteServer.png("2", Color.RED, 20, 20), "userid", uid);
        // The same save address is handed over as in the first upload test, but this time no bonus
        // may follow.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, save);
        waitUntil(up::isFinishing);
        // The score is still the registration bonus alone, yet the new imgurl must be saved on the
        // server.
        assertEquals(500, prefs().getInt(str(R.string.user_score_key), 0));
        assertEquals(Uri.parse(save).getQueryParameter("imgurl"), ServerState.user(uid, "imgurl"));
    }

    @Test
    public void aWrongPasswordIsRefusedByTheServer() throws Exception {
        String uid = knownUser("小错", 0, 0);
        String name = "cuo" + System.nanoTime() % 100000;
        // Binds the account directly on the server with the password "right1", which the screen
        // then tries with a wrong one.
        assertEquals(200, ServerState.post("save_adduser.asp", "username", uid, "addname", name, "password", "right1"));
        prefs().edit().clear().commit();
        UserAddInfoActivity a = Robolectric.buildActivity(UserAddInfoActivity.class).setup().get();
        // The label before the attempt, so the test can check that a refused login does not switch
        // the button to the apply action.
        String button = text(a, R.id.btn_findaddinfo);
        type(a, R.id.et_adduserfind, name);
        type(a, R.id.et_passwordfind, "wrong1");
        a.findViewById(R.id.btn_findaddinfo).performClick();
        // Waits for the button to be enabled again, which the test takes as the refusal having
        // been handled.
        waitUntil(() -> a.findViewById(R.id.btn_findaddinfo).isEnabled());
        assertEquals("密码错误，请重新输入！", text(a, R.id.tv_result));
        assertEquals(button, text(a, R.id.btn_findaddinfo));
        // A refused password stores no user id.
        assertEquals("", prefs().getString(str(R.string.user_key), ""));
    }
}
