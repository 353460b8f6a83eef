/*
 * Tests the bonus screen, reached from drawer adapter position 3 after a member id is stored. It
 * covers the points label, the product dialog behind tv_exchange, and the record, certificate and
 * rules pages of its pager. start stores the id and opens the screen; open also waits for the
 * points and certificates to load; exchange checks a product row and confirms it. points parses
 * the label, page and icon read the pager's fragments and rows, and the tests compare points and
 * row counts before and after an exchange.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.TabPagerAdapter;

/**
 * Bonus exchange from the logged-in drawer (member amy): the points and products, an exchange
 * refused for too few points and one that goes through; the record, certificate and rule tabs;
 * the exchange tapped before the products arrive, and done with no product picked (member 2).
 */
@RunWith(RobolectricTestRunner.class)
public class BonusExchangeTest extends TestSupport {

    /**
     * Set by start. Every helper reads its views from it, so start must run before any of them.
     */
    private MainActivity activity;

    @Test
    public void exchangeRefusedWhenPointsShortOtherwiseKeptWithSerialNumber() throws Exception {
        open();
        // Captured once, so the refused exchange can be shown to change nothing and the accepted
        // one to take exactly 150.
        final int points = points();
        final ListView certificates = page(1, R.id.lv_bonus_certificate);
        final int kept = certificates.getCount();

        // 藍牙耳機 costs 1500: the server's message is the alert's title and nothing changes.
        exchange(2);
        TestSupport.waitFor(() -> title().startsWith("紅利點數不足"));
        assertEquals(points, points());

        // 電影票 costs 150.
        exchange(1);
        // With the 150-point product, for example, 350 points become 200.
        TestSupport.waitFor(() -> points() == points - 150);
        final ListView pageNow = page(1, R.id.lv_bonus_certificate);
        // The new certificate adds one row and is expected at row 0, ahead of those already kept.
        TestSupport.waitFor(() -> pageNow.getCount() == kept + 1);
        View row = pageNow.getAdapter().getView(0, null, pageNow);
        assertEquals("電影票", text(row, R.id.tv_mec_store));
        // The serial is AW, eight digits, a dash and four digits, the same form as the kept
        // certificate's serial in the tabs test.
        assertTrue(text(row, R.id.tv_mec_serialno).matches("AW\\d{8}-\\d{4}"));
        ListView record = page(0, R.id.lv_bonus_record);
        TestSupport.waitFor(() -> record.getCount() > 0 && text(record.getAdapter().getView(0, null, record), R.id.tv_bonus_point).equals("-150"));
    }

    @Test
    public void tabsShowPointRecordCertificatesAndRules() throws Exception {
        open();
        final ListView record = page(0, R.id.lv_bonus_record);
        TestSupport.waitFor(() -> record.getCount() >= 3);
        // The plus and minus icons follow the sign of the record's points: 200 gets ico_point and
        // -80 gets ico_point_minus.
        assertEquals(R.drawable.ico_point, icon(record, "加入會員", "200"));
        assertEquals(R.drawable.ico_point_minus, icon(record, "兌換：超商咖啡兌換券", "-80"));

        ListView certificates = page(1, R.id.lv_bonus_certificate);
        View last = certificates.getAdapter().getView(certificates.getCount() - 1, null, certificates);
        assertEquals("超商咖啡兌換券", text(last, R.id.tv_mec_store));
        assertEquals("AW20240310-0001", text(last, R.id.tv_mec_serialno));

        // Page 2 has no list. Its text is waited for because the rules arrive after the page is
        // built.
        final View rules = ((TabPagerAdapter) pager().getAdapter()).getItem(2).getView();
        TestSupport.waitFor(() -> text(rules, R.id.tv_rules).contains("紅利點數"));
    }

    @Test
    public void exchangeTappedBeforeTheProductsArriveOpensNoDialog() throws Exception {
        // The requests wait until the tap is made.
        CountDownLatch replies = holdRequests();
        start("1");
        activity.findViewById(R.id.tv_exchange).performClick();
        // While the products are still held, the tap must not open the product AlertDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        replies.countDown();
        TestSupport.settle();
        activity.findViewById(R.id.tv_exchange).performClick();
        // After the release, the same tap opens the dialog with all three products.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void doneWithNoProductPickedExchangesNothing() throws Exception {
        // Member 2 has points enough for any product but the earphones.
        start("2");
        TestSupport.settle();
        final int points = points();
        // The exchange dialog is opened and Done is pressed without checking any row.
        activity.findViewById(R.id.tv_exchange).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(points, points());
    }

    private void open() throws Exception {
        start("1");
        // points() returns -1 while the label shows only its prefix, so this waits until a number
        // appears.
        TestSupport.waitFor(() -> points() >= 0);
        final ListView certificates = page(1, R.id.lv_bonus_certificate);
        TestSupport.waitFor(() -> certificates.getCount() > 0);
    }

    /** Starts the app logged in as the member and opens the bonus screen from the drawer. */
    private void start(String memberId) throws Exception {
        TestSupport.startServer();
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), memberId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        // For a logged-in member, adapter position 3 is the bonus row. When logged out, the same
        // position is login/register.
        drawerList.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.drawer_item).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.viewpagers) != null);
    }

    private void exchange(int product) throws Exception {
        activity.findViewById(R.id.tv_exchange).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row index 1 is the 150-point product and index 2 the 1500-point one, as the exchange
        // test uses them. The item click only checks the row; the positive button then confirms
        // it.
        dialog.getListView().performItemClick(null, product, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private int points() {
        String label = text(activity, R.id.tv_bonus).substring(activity.getString(R.string.bonus_text1).length());
        // The label is bonus_text1 followed by the number, so cutting off the prefix's length
        // leaves, for example, "350", which becomes 350. An empty remainder means nothing is
        // loaded yet and gives -1.
        return label.isEmpty() ? -1 : Integer.parseInt(label);
    }

    private String title() {
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // Returns "" when the latest dialog has no title view, so a waitFor on startsWith keeps
        // polling instead of throwing.
        return title == null ? "" : title.getText().toString();
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.viewpagers);
    }

    private ListView page(int tab, int list) {
        // getItem returns the adapter's fragment for the tab. Its view exists only once the page
        // has been built.
        return (ListView) ((TabPagerAdapter) pager().getAdapter()).getItem(tab).getView().findViewById(list);
    }

    private static int icon(ListView list, String subject, String point) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.tv_bonus_title).equals(subject) && text(row, R.id.tv_bonus_point).equals(point)) {
                // Returns the resource id the row's ImageView drawable was created from, so it can
                // be compared with R.drawable ids.
                return shadowOf(((android.widget.ImageView) row.findViewById(R.id.iv_bonus)).getDrawable()).getCreatedFromResId();
            }
        }
        // Reached only when no row matches both the subject and the point.
        throw new AssertionError("no row " + subject);
    }

    private static String text(Object parent, int id) {
        // Accepts either a row View or the Activity, since both offer findViewById.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
