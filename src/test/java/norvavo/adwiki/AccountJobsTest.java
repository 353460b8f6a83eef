/*
 * Drives the real MainActivity under Robolectric against a test server that start() brings up,
 * acting as a member would. The tests open drawer rows, fill the login and register forms, answer
 * captchas and dialogs, and hand back Facebook, Google and file chooser results through shadow
 * activities. Each test then checks the screen and the stored member preferences. Several also
 * read the saved member back from the server through login and member. Asynchronous work is
 * awaited with TestSupport.waitFor on a condition that can be seen, so each step that depends on a
 * server reply waits for its effect.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.NavigationDrawerConfig;
import norvavo.adwiki.widget.TabPagerAdapter;

/**
 * The account jobs from the app's start: log in (account, Facebook, Google), register (account,
 * Google), forgotten password, profile and edit profile, log out. The helpers are shared with
 * AccountRulesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends TestSupport {

    @Test
    public void logsInWithAccountFromTheDrawer() throws Exception {
        // start() brings the server up before building the activity, so the activity's first
        // requests have a server to reach.
        MainActivity a = start().get();
        openLoginRegister(a);
        LoginFragment login = (LoginFragment) page(a, 0);
        // With every field empty the captcha error comes first. Each later tap fixes one field,
        // which shows the order of checks: captcha, then account, then password.
        click(login.getView(), R.id.send);
        assertEquals("驗證碼錯誤", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        captcha(login.getView(), R.id.input_Check);
        click(login.getView(), R.id.send);
        assertEquals(a.getString(R.string.error_empty_account), ((EditText) login.getView().findViewById(R.id.login_account)).getError());
        type(login.getView(), R.id.login_account, "amy");
        click(login.getView(), R.id.send);
        assertEquals(a.getString(R.string.error_empty_password), ((EditText) login.getView().findViewById(R.id.login_pwd)).getError());
        type(login.getView(), R.id.login_pwd, "amy123");
        click(login.getView(), R.id.send);
        waitLoggedIn(a);

        // These values belong to the test server's member for this account.
        assertEquals("1", MemberPrefUtils.getMID(a));
        assertEquals("台灣", MemberPrefUtils.getCity(a));
        assertEquals("王小美", text(a, R.id.nav_user_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nav_edit).getVisibility());
        assertTrue(MemberPrefUtils.getPictureUrl(a).endsWith("/media/member1.png"));
        RecyclerView rows = (RecyclerView) a.findViewById(R.id.drawerList);
        // After login the drawer uses the logged-in row set, so its row count equals that set's
        // length.
        assertEquals(NavigationDrawerConfig.getDrawerItemName().length, rows.getAdapter().getItemCount());
    }

    @Test
    public void logsInWithFacebook() throws Exception {
        MainActivity a = start().get();
        LoginRegisterFragment lr = openLoginRegister(a);
        click(page(a, 0).getView(), R.id.login_fb);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Only the start of the SDK's login activity is checked; the token and profile set below
        // stand in for what that activity returns.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());

        // What the SDK hands the app after its login and the Graph "me" request.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "fb1002",
                null, null, null, null, null, null));
        // jsonUserInfo is filled the way the Graph reply would fill it. The private
        // updateFBProfile is then called through reflection to continue the flow from that point.
        lr.jsonUserInfo = new JSONObject().put("id", "fb1002").put("name", "陳大文").put("email", "ben@adwiki.test");
        Method profile = BaseLoginFragment.class.getDeclaredMethod("updateFBProfile");
        profile.setAccessible(true);
        profile.invoke(lr);
        waitLoggedIn(a);

        assertEquals("2", MemberPrefUtils.getMID(a));
        assertEquals("陳大文", text(a, R.id.nav_user_name));
        // Once the profile has been used, the Facebook token is cleared.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void registersWithAccountThenLogsIn() throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        View form = openRegisterTab(a);
        // Opening the register tab shows the privacy dialog, which must be accepted before the
        // form is used.
        agreePrivacy();

        type(form, R.id.star_account, "dora");
        captcha(form, R.id.register_input_Check);
        click(form, R.id.register);
        // With an account and a captcha but no password, the password error shows. The steps after
        // this fix a bad email and then a bad phone number, one at a time.
        assertEquals(a.getString(R.string.error_empty_password), ((EditText) form.findViewById(R.id.star_password)).getError());
        type(form, R.id.star_password, "dora123");
        type(form, R.id.star_email, "dora.adwiki.test");
        click(form, R.id.register);
        assertEquals(a.getString(R.string.error_email), ((EditText) form.findViewById(R.id.star_email)).getError());
        type(form, R.id.star_email, "dora@adwiki.test");
        type(form, R.id.mobile, "phone");
        click(form, R.id.register);
        assertEquals(a.getString(R.string.error_phone), ((EditText) form.findViewById(R.id.mobile)).getError());
        type(form, R.id.mobile, "0911222333");
        type(form, R.id.nickname, "朵拉");

        click(form, R.id.register_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March; the saved birthday is checked
        // below as 1992/03/04.
        picker.updateDate(1992, 2, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Spinner living = (Spinner) form.findViewById(R.id.spinner_living);
        final Spinner company = (Spinner) form.findViewById(R.id.spinner_company);
        // The city and company spinners fill from server replies, so the test waits for their item
        // counts before selecting anything.
        TestSupport.waitFor(() -> living.getCount() == 5 && company.getCount() == 6);
        select(living, 1);
        click(form, R.id.accept_epaper);
        click(form, R.id.is_ad);
        // Ticking is_ad shows the ad section that holds company and profession.
        assertEquals(View.VISIBLE, form.findViewById(R.id.register_adlayout).getVisibility());
        select(company, 2);
        select((Spinner) form.findViewById(R.id.spinner_profession), 2);
        click(form, R.id.accepted);
        click(form, R.id.register);
        waitDialog(a.getString(R.string.register_success_message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> isHome(a));

        // The member is read back from the server, not from the screen. The fields are joined with
        // | so one assertion covers every saved value. Living row 1, company row 2 and profession
        // row 2 come back as the names those rows show.
        JSONObject m = member(login("dora", "dora123"));
        assertEquals("朵拉|1992/03/04|0911222333|日本|3C 家電|設計|是|是|是", m.getString("m_name") + "|" + m.getString("m_birthday")
                + "|" + m.getString("m_mobile") + "|" + m.getString("m_city") + "|" + m.getString("m_classly") + "|"
                + m.getString("m_job") + "|" + m.getString("m_epaper") + "|" + m.getString("m_ad") + "|" + m.getString("m_adanalysis"));
        // Logging in with the new account shows that its password was saved.
        logIn(a, "dora", "dora123");
        assertEquals("朵拉", text(a, R.id.nav_user_name));
    }

    @Test
    public void registersWithGoogleThenLogsInWithGoogle() throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        View form = openRegisterTab(a);
        agreePrivacy();
        click(form, R.id.register_gmail);
        googleAccount(a, "g5001", "林小華", "hua@gmail.test");
        // The Google profile fills the nickname. The account and password rows are hidden, because
        // this sign-up uses neither.
        TestSupport.waitFor(() -> "林小華".equals(((EditText) form.findViewById(R.id.nickname)).getText().toString()));
        assertEquals(View.GONE, form.findViewById(R.id.layout_account).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.layout_password).getVisibility());
        final Spinner living = (Spinner) form.findViewById(R.id.spinner_living);
        TestSupport.waitFor(() -> living.getCount() == 5);
        select(living, 1);
        captcha(form, R.id.register_input_Check);
        // A second tap while the sign-up runs starts no second one (which the server would refuse).
        click(form, R.id.register);
        click(form, R.id.register);
        // Lets pending work finish, so a second sign-up, had one started, would show before the
        // dialog is checked.
        TestSupport.settle();
        waitDialog(a.getString(R.string.register_success_message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> isHome(a));

        openLoginRegister(a);
        click(page(a, 0).getView(), R.id.login_gmail);
        googleAccount(a, "g5001", "林小華", "hua@gmail.test");
        waitLoggedIn(a);
        assertEquals("林小華", text(a, R.id.nav_user_name));
        assertEquals("hua@gmail.test", MemberPrefUtils.getEmail(a));
        // The city chosen at sign-up comes back with the Google login.
        assertEquals("日本", MemberPrefUtils.getCity(a));
    }

    @Test
    public void forgottenPasswordSendsTheMail() throws Exception {
        ForgetPwdActivity f = sendForgottenPassword("amy@adwiki.test");
        waitDialog("重設密碼的信件已寄至 amy@adwiki.test");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the success dialog closes the screen.
        TestSupport.waitFor(f::isFinishing);
    }

    @Test
    public void editsTheProfileFromTheDrawer() throws Exception {
        MainActivity a = start().get();
        logIn(a, "kevin", "kevin123");
        click(a.getWindow().getDecorView(), R.id.nav_edit);
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MemberProfileFragment);
        assertEquals(a.getString(R.string.profile_label_name) + "林志明", text(a, R.id.profile_name));
        click(a.getWindow().getDecorView(), R.id.profile_edit);
        // The edit screen is started for a result, so it is built from the captured intent to
        // receive the same extras.
        ShadowActivity.IntentForResult editStart = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class, editStart.intent).setup();
        EditProfileActivity e = edit.get();
        View v = e.getWindow().getDecorView();
        assertEquals("林志明", ((EditText) v.findViewById(R.id.nickname)).getText().toString());
        // Existing values are loaded into the form. The spinners that fill from the server are
        // awaited before their selected rows are read.
        assertEquals("1988/11/02", text(e, R.id.edit_birthday));
        assertEquals(2, ((Spinner) v.findViewById(R.id.spinner_profession)).getSelectedItemPosition());
        TestSupport.waitFor(() -> "美國".equals(String.valueOf(((Spinner) v.findViewById(R.id.spinner_living)).getSelectedItem()))
                && "汽車".equals(String.valueOf(((Spinner) v.findViewById(R.id.spinner_company)).getSelectedItem())));

        click(v, R.id.ed_upload_photo);
        ShadowActivity.IntentForResult chooser = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(203, chooser.requestCode);
        shadowOf(e).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        // With the password fields empty, the email address is still checked.
        type(v, R.id.email, "kevin.adwiki.test");
        click(v, R.id.edit_send);
        assertEquals(e.getString(R.string.error_email), ((EditText) v.findViewById(R.id.email)).getError());
        type(v, R.id.email, "kevin@adwiki.test");
        // An ad member's new company and profession are what is saved.
        select((Spinner) v.findViewById(R.id.spinner_company), 2);
        select((Spinner) v.findViewById(R.id.spinner_profession), 4);
        type(v, R.id.password, "kevin456");
        type(v, R.id.confirm_password, "kevin789");
        click(v, R.id.edit_send);
        // The password mismatch alert has an empty title, so waitDialog matches "" and the message
        // is read separately.
        waitDialog("");
        assertEquals(e.getString(R.string.error_pwd), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        type(v, R.id.confirm_password, "kevin456");
        type(v, R.id.nickname, "林志明二");
        click(v, R.id.edit_send);
        // The test waits both for the screen to close and for the stored picture URL to point at
        // the uploaded file.
        TestSupport.waitFor(() -> e.isFinishing() && MemberPrefUtils.getPictureUrl(a).contains("/media/upload-5-"));

        JSONObject m = member(login("kevin", "kevin456"));
        assertEquals("林志明二|美國|3C 家電|營運", m.getString("m_name") + "|" + m.getString("m_city") + "|"
                + m.getString("m_classly") + "|" + m.getString("m_job"));
        assertEquals("林志明二", MemberPrefUtils.getName(a));
        // Returning the edit screen's result to the profile page makes that page show the new
        // name.
        shadowOf(a).receiveResult(editStart.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.profile_label_name) + "林志明二", text(a, R.id.profile_name));

        // The closed screen no longer follows the tag lists that home asks for after logout.
        edit.pause().stop().destroy();
        drawerRow(a, R.string.nav_logout);
        TestSupport.waitFor(() -> isHome(a));
        TestSupport.settle();
    }

    @Test
    public void logsOutFromTheDrawer() throws Exception {
        MainActivity a = start().get();
        logIn(a, "amy", "amy123");
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "fb9",
                null, null, null, null, null, null));
        drawerRow(a, R.string.nav_logout);

        // Logout stores member id "0", clears the Facebook token, restores the drawer header and
        // switches the drawer to the logged-out row set.
        assertEquals("0", MemberPrefUtils.getMID(a));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(a.getString(R.string.nav_head_title), text(a, R.id.nav_user_name));
        assertEquals(NavigationDrawerConfig.getBeforeLoginDrawerItemName().length,
                ((RecyclerView) a.findViewById(R.id.drawerList)).getAdapter().getItemCount());
        TestSupport.waitFor(() -> isHome(a));
    }


    // ---- shared steps


    static ActivityController<MainActivity> start() {
        TestSupport.startServer();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static boolean isHome(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment;
    }

    /** Taps the drawer row of this name, as shown for the current login state. */
    static void drawerRow(MainActivity a, int resId) throws Exception {
        // The same string resource can sit at different positions in the two row sets, so the
        // position is looked up in the set for the current login state. A name missing from that
        // set makes the loop run past the end and throw.
        int[] names = MemberPrefUtils.isLogin(a) ? NavigationDrawerConfig.getDrawerItemName()
                : NavigationDrawerConfig.getBeforeLoginDrawerItemName();
        int position = 0;
        while (names[position] != resId) {
            position++;
        }
        RecyclerView rows = (RecyclerView) a.findViewById(R.id.drawerList);
        // Rows that are off screen have no view holder, so the list is scrolled first and the
        // holder awaited before the click.
        rows.scrollToPosition(position);
        final int p = position;
        TestSupport.waitFor(() -> rows.findViewHolderForAdapterPosition(p) != null);
        rows.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.drawer_item).performClick();
    }

    static LoginRegisterFragment openLoginRegister(MainActivity a) throws Exception {
        drawerRow(a, R.string.login_register);
        // Also waits for the register page's view, so both tab pages exist before tests call
        // page(a, 0) or page(a, 1).
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginRegisterFragment
                && page(a, 1).getView() != null);
        return (LoginRegisterFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static android.support.v4.app.Fragment page(MainActivity a, int i) {
        // Returns the fragment that the adapter stores, the same instance the pager shows.
        return ((TabPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpagers)).getAdapter()).getItem(i);
    }

    static View openRegisterTab(MainActivity a) throws Exception {
        ((android.support.design.widget.TabLayout) a.findViewById(R.id.tabs_login_register)).getTabAt(1).select();
        // Selecting the register tab brings up the privacy dialog; waiting for it lets
        // agreePrivacy accept it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return page(a, 1).getView();
    }

    static void agreePrivacy() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types the code the captcha view draws, as the member reads it. */
    static void captcha(View page, int inputId) throws Exception {
        // mCode is private, so it is read through reflection from the CheckView in the given page.
        Field code = CheckView.class.getDeclaredField("mCode");
        code.setAccessible(true);
        type(page, inputId, (String) code.get(page.findViewById(R.id.validationCode)));
    }

    static void logIn(MainActivity a, String account, String pwd) throws Exception {
        openLoginRegister(a);
        View page = page(a, 0).getView();
        type(page, R.id.login_account, account);
        type(page, R.id.login_pwd, pwd);
        captcha(page, R.id.input_Check);
        click(page, R.id.send);
        waitLoggedIn(a);
    }

    static void waitLoggedIn(MainActivity a) throws Exception {
        // Login counts as finished only when home is shown, the login flag is set and a picture
        // URL is stored, so the checks that follow see the whole profile.
        TestSupport.waitFor(() -> isHome(a) && MemberPrefUtils.isLogin(a) && !MemberPrefUtils.getPictureUrl(a).isEmpty());
    }

    /** Hands the login screens a Google account as the sign-in activity returns it. */
    static void googleAccount(MainActivity a, String id, String name, String email) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        // The support library puts a fragment index in the upper 16 bits of a request started from
        // a fragment, so only the low 16 bits are compared.
        assertEquals(101, started.requestCode & 0xffff);
        // Long.MAX_VALUE / 1000 is the largest seconds value that still fits in a long once
        // multiplied by 1000, so the account does not expire during the test.
        GoogleSignInAccount account = GoogleSignInAccount.create(id, null, email, name, null, null, null,
                Long.MAX_VALUE / 1000, id, new HashSet<>());
        // The account travels under the googleSignInAccount extra, the key the sign-in result is
        // read from.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** Opens the forgotten-password screen from the login tab and sends the address typed there. */
    static ForgetPwdActivity sendForgottenPassword(String email) throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        click(page(a, 0).getView(), R.id.tv_forget_password);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(202, started.requestCode & 0xffff);
        ForgetPwdActivity f = Robolectric.buildActivity(ForgetPwdActivity.class, started.intent).setup().get();
        type(f.getWindow().getDecorView(), R.id.forget_email, email);
        click(f.getWindow().getDecorView(), R.id.forget_send);
        return f;
    }

    static void waitDialog(String title) throws Exception {
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Matches only a support AlertDialog that is the latest one, is showing, and has a
            // title view holding exactly this text.
            return d instanceof android.support.v7.app.AlertDialog && d.isShowing()
                    && title.equals(((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        });
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void select(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        // Waits until the spinner reports the chosen position before the next step.
        TestSupport.waitFor(() -> spinner.getSelectedItemPosition() == position);
    }

    /** The server's memberLogin reply: the member id, or the reply itself when it fails. */
    static JSONObject login(String account, String pwd) {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("account", account);
        pairs.put("pwd", pwd);
        // Calls the server directly, outside the app's screens, so a test can check what was
        // saved.
        return SQLUtils.makeHttpRequest(SQLUtils.URL_USER_LOGIN, "POST", pairs);
    }

    static JSONObject member(JSONObject loginReply) throws Exception {
        HashMap<String, String> pairs = new HashMap<>();
        // Throws if the reply has no data object, so a failed login fails the calling test at this
        // point.
        pairs.put("memberId", loginReply.getJSONObject("data").getString("m_id"));
        return SQLUtils.makeHttpRequest(SQLUtils.URL_GET_MEMEBER_INFO, "POST", pairs).getJSONObject("data");
    }

    static File png() throws Exception {
        File f = File.createTempFile("photo", ".png");
        // An 8x8 RGB image is enough to give the upload a real PNG file to read.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }
}
