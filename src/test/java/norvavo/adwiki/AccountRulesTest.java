/*
 * Drives the login, register, forgotten-password and profile screens into their refusals, checking
 * that each one shows the server's message in a dialog and leaves the stored member id at "0" or
 * the existing account unchanged. Most tests start MainActivity, open login/register, fill a
 * page's fields and tap send. The ad-company test takes a latch from holdRequests so that its tap
 * lands before the company list arrives. The back-stack test finds the login page again after
 * another screen has replaced it.
 */
package norvavo.adwiki;

import static norvavo.adwiki.AccountJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import norvavo.adwiki.utils.MemberPrefUtils;

/**
 * What the account screens refuse, with the server's message, and the screens' life on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends TestSupport {


    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        View page = page(a, 0).getView();
        type(page, R.id.login_account, "amy");
        type(page, R.id.login_pwd, "wrong");
        captcha(page, R.id.input_Check);
        click(page, R.id.send);
        waitDialog("帳號或密碼錯誤");
        // A failed login must not store a member, so the id stays "0".
        assertEquals("0", MemberPrefUtils.getMID(a));
    }

    @Test
    public void unregisteredGoogleIdShowsTheServersMessage() throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        click(page(a, 0).getView(), R.id.login_gmail);
        // The Google sign-in result is handed in directly, with an id the server has no member
        // for.
        googleAccount(a, "g-never", "路人", "nobody@gmail.test");
        waitDialog("此帳號尚未註冊，請先註冊會員");
        assertEquals("0", MemberPrefUtils.getMID(a));
    }

    @Test
    public void takenAccountIsRefused() throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        View form = openRegisterTab(a);
        agreePrivacy();
        type(form, R.id.star_account, "amy");
        type(form, R.id.star_password, "other");
        type(form, R.id.star_email, "other@adwiki.test");
        captcha(form, R.id.register_input_Check);
        click(form, R.id.register);
        waitDialog("此帳號已被註冊");
        // The two logins show that the refused registration changed nothing: the original password
        // still works and the one typed into the form does not.
        assertEquals("amy123 still logs in", "success", login("amy", "amy123").getString("status"));
        assertEquals("fail", login("amy", "other").getString("status"));
    }

    @Test
    public void disagreeingWithThePrivacyTermsClosesTheApp() throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        openRegisterTab(a);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button of the latest dialog, the privacy terms shown on the register tab,
        // is the disagree choice, and the activity must finish after it.
        TestSupport.waitFor(a::isFinishing);
    }

    @Test
    public void unknownAddressGetsTheServersMessage() throws Exception {
        sendForgottenPassword("nobody@adwiki.test");
        waitDialog("查無使用此電子信箱的會員");
    }

    @Test
    public void choosingAdBeforeTheCompanyListArrivesWaitsForIt() throws Exception {
        MainActivity a = start().get();
        logIn(a, "cathy", "cathy123");
        TestSupport.settle();
        // Replies are held from this point, so the is_ad tap below comes before the company list
        // is loaded. Counting the latch down lets the replies through.
        CountDownLatch hold = holdRequests();
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class).setup();
        click(edit.get().getWindow().getDecorView(), R.id.is_ad);
        hold.countDown();
        waitForCompanies(edit.get().getWindow().getDecorView(), R.id.layout_ad);
        // The profile screen is torn down before the same check runs on the register form after
        // logging out.
        edit.pause().stop().destroy();

        drawerRow(a, R.string.nav_logout);
        TestSupport.settle();
        hold = holdRequests();
        openLoginRegister(a);
        // Page 1 of the login/register pager is the register form.
        View form = page(a, 1).getView();
        click(form, R.id.is_ad);
        hold.countDown();
        waitForCompanies(form, R.id.register_adlayout);
    }

    private static void waitForCompanies(View screen, int adLayout) throws Exception {
        // Passes once the company spinner has six entries and the ad section picked during loading
        // is visible, which shows the early tap was kept rather than lost.
        Spinner company = (Spinner) screen.findViewById(R.id.spinner_company);
        TestSupport.waitFor(() -> company.getCount() == 6);
        assertEquals(View.VISIBLE, screen.findViewById(adLayout).getVisibility());
    }

    @Test
    public void loginScreenComesBackFromTheBackStackAndStillLogsIn() throws Exception {
        MainActivity a = start().get();
        openLoginRegister(a);
        drawerRow(a, R.string.about);
        // Opening About replaces login/register in the container and puts it on the back stack.
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutADWikiFragment);
        a.onBackPressed();
        // The pages come back with their views; the login page is the one the child manager keeps.
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginRegisterFragment);
        LoginRegisterFragment lr = (LoginRegisterFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        // This is the tag FragmentPagerAdapter gives page 0 of the viewpagers pager. Waiting for
        // its view means the login page has been rebuilt before anything is typed into it.
        TestSupport.waitFor(() -> lr.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpagers + ":0").getView() != null);
        View page = lr.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpagers + ":0").getView();
        type(page, R.id.login_account, "amy");
        type(page, R.id.login_pwd, "amy123");
        captcha(page, R.id.input_Check);
        click(page, R.id.send);
        waitLoggedIn(a);
        // A stored name for amy shows that the login from the restored page went through.
        assertEquals("王小美", MemberPrefUtils.getName(a));
    }
}
