/*
 * Maps an integer string-resource id to a newly built screen fragment, reached through one lazily
 * created shared factory. Only the factory is kept: each getDisplayFragment call constructs a
 * fresh fragment. Zero gives NullFragment. The three watch-article tab ids share one class with
 * indexes 0 to 2, and the three sort ids share TrackWallDisplayFragment. Any id without a case
 * falls back to HomeFragment, so the result is never null.
 */
package norvavo.adwiki.widget;

import android.support.v4.app.Fragment;

import norvavo.adwiki.AboutADWikiFragment;
import norvavo.adwiki.BaseFragment;
import norvavo.adwiki.BonusCertificateFragment;
import norvavo.adwiki.BonusExchangeFragment;
import norvavo.adwiki.BonusRecordFragment;
import norvavo.adwiki.BonusRuleFragment;
import norvavo.adwiki.CollectFragment;
import norvavo.adwiki.ContactUsFragment;
import norvavo.adwiki.HomeFragment;
import norvavo.adwiki.LoginFragment;
import norvavo.adwiki.LoginRegisterFragment;
import norvavo.adwiki.MemberProfileFragment;
import norvavo.adwiki.MyRecommendFragment;
import norvavo.adwiki.NormalSettingsFragment;
import norvavo.adwiki.R;
import norvavo.adwiki.RegisterFragment;
import norvavo.adwiki.TagRecommendListFragment;
import norvavo.adwiki.TrackListFragment;
import norvavo.adwiki.TrackWallDisplayFragment;
import norvavo.adwiki.VideoRecommendListFragment;
import norvavo.adwiki.WatchArticleFragment;
import norvavo.adwiki.WatchArticleTabFragment;
import norvavo.adwiki.WatchHistoryFragment;

public class FragmentFactory {
	/**
	 * The shared factory; it stays null until the first getInstance call creates it.
	 */
	private static FragmentFactory instance = null;

	/**
	 * The outer check skips the lock once the factory exists. The inner check stops two threads
	 * that both saw null from each building a factory.
	 */
	public static FragmentFactory getInstance() {
		if(instance == null) {
			synchronized(FragmentFactory.class) {
				if(instance == null) {
					instance = new FragmentFactory();
				}
			}
		}
		return instance;
	}

	/**
	 * Rid is a string resource id, or 0. Because the local is typed BaseFragment, every case must
	 * produce a BaseFragment subclass. The caller owns the returned fragment, since no instance is
	 * reused.
	 */
	public Fragment getDisplayFragment(int Rid) {
		BaseFragment fragment;
		switch (Rid) {
			// Android never assigns 0 as a resource id, so 0 can serve as the key for an empty
			// screen.
			case 0:
				fragment = new NullFragment();
				break;
			case (R.string.login):
				fragment = new LoginFragment();
				break;
			case (R.string.bonus_exchange):
				fragment = new BonusExchangeFragment();
				break;
			case (R.string.bonus_record):
				fragment = new BonusRecordFragment();
				break;
			case (R.string.certificate):
				fragment = new BonusCertificateFragment();
				break;
			case (R.string.profile):
				fragment = new MemberProfileFragment();
				break;
			case (R.string.login_register):
				fragment = new LoginRegisterFragment();
				break;
			case (R.string.register):
				fragment = new RegisterFragment();
				break;
			case (R.string.about):
				fragment = new AboutADWikiFragment();
				break;
			case (R.string.rule_description):
				fragment = new BonusRuleFragment();
				break;
			case (R.string.settings):
				fragment = new NormalSettingsFragment();
				break;
			case (R.string.home):
				fragment = new HomeFragment();
				break;
			case (R.string.contact_us):
				fragment = new ContactUsFragment();
				break;
			case (R.string.tag_recommended):
				fragment = new TagRecommendListFragment();
				break;
			case (R.string.video_recommended):
				fragment = new VideoRecommendListFragment();
				break;
			// The three tab ids map in order to tab indexes 0, 1 and 2 of one fragment class.
			case (R.string.watcharticle_tab1):
				fragment = WatchArticleTabFragment.newInstance(0);
				break;
			case (R.string.watcharticle_tab2):
				fragment = WatchArticleTabFragment.newInstance(1);
				break;
			case (R.string.watcharticle_tab3):
				fragment = WatchArticleTabFragment.newInstance(2);
				break;
			case (R.string.tracking_list):
				fragment = new TrackListFragment();
				break;
			// Each sort id is passed to the constructor, so one class can show three different
			// orderings.
			case (R.string.search_sort_item_4):
				fragment = new TrackWallDisplayFragment(R.string.search_sort_item_4);
				break;
			case (R.string.update_time):
				fragment = new TrackWallDisplayFragment(R.string.update_time);
				break;
			case (R.string.search_sort_item_3):
				fragment = new TrackWallDisplayFragment(R.string.search_sort_item_3);
				break;
			case (R.string.my_list):
				fragment = new CollectFragment();
				break;
			case (R.string.watch_history):
				fragment = new WatchHistoryFragment();
				break;
			case (R.string.watch_article):
				fragment = new WatchArticleFragment();
				break;
			case (R.string.my_recommend):
				fragment = new MyRecommendFragment();
				break;
			// An unmatched id, such as a menu entry with no case, opens the home screen rather
			// than failing.
			default:
				fragment = new HomeFragment();
				break;
		}
		return fragment;
	}
}
