/*
 * Shows the member's bonus balance above three tabs and lets the member exchange points for a
 * product picked in a dialog. Setup runs from onActivityCreated: views are looked up in the host
 * activity, the tabs are filled from FragmentFactory, and the product list is requested from
 * BonusApi. Replies arrive through EventBus in onEvent, which receives events from onCreate until
 * onDestroy. A product reply fills the list, names and selection array that the exchange dialog
 * reads, and an exchange reply updates the balance label. The dialog can open only after the first
 * product reply has been handled.
 */
package norvavo.adwiki;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.BonusApi;
import norvavo.adwiki.widget.BonusProductListItem;
import norvavo.adwiki.widget.FragmentFactory;
import norvavo.adwiki.widget.TabPagerAdapter;

public class BonusExchangeFragment extends BaseFragment implements BaseFragment.declareByActivity, View.OnClickListener{
    /**
     * Each string id is used twice: as the tab's title and as the key FragmentFactory maps to that
     * tab's fragment; array order is tab order.
     */
    public static final int[] TAB_TITLE_RES_ID = new int[]{
            R.string.bonus_record,
            R.string.certificate ,
            R.string.rule_description
    };
    private TextView tv_bonus;
    private TextView tv_exchange;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TabPagerAdapter mPagerAdapter;
    /**
     * Products from the latest product reply; a row's index in the exchange dialog is its index
     * here.
     */
    private ArrayList<BonusProductListItem> mBonusProductList = new ArrayList();
    /**
     * Names in the same order as mBonusProductList, given to the dialog as its rows.
     */
    private CharSequence[] mProductName;
    /**
     * Kept so a further tap on the exchange label can see whether a dialog is already showing.
     */
    private AlertDialog mAlertDialog = null;
    private List<CharSequence> charSequences = new ArrayList<>();
    /**
     * Null until the first product reply, then one flag per product of that reply with the first
     * flag set; being non-null is what lets the dialog open.
     */
    private boolean[] mIsSelectedArray = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Paired with the unregister in onDestroy; while registered, EventBus delivers each posted
        // DataEvent to onEvent.
        EventBus.getDefault().register(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus_exchange, container, false);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Calls BaseFragment to hide its tab layout; this screen's tabs are the separate
        // tabs_bonus view wired in setSelfDeclareView.
        super.setTabLayoutViewGONE();
        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.bonus_exchange), false, false));
        setSelfDeclareView();
        // Reports this screen to analytics under a fixed name.
        CommonUtils.sendTrackScreenNameToGA("紅利點數");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops menu items left by earlier screens; this screen adds none of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onDestroy(){
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setSelfDeclareView() {

        // Views are found through the activity rather than the fragment's own view; this runs from
        // onActivityCreated, after onCreateView has inflated fragment_bonus_exchange.
        tv_bonus = (TextView) getActivity().findViewById(R.id.tv_bonus);
        // Shows the label with no number until the certificate tab's reply ("point") or an
        // exchange ("m_points") supplies it.
        setBonusView("");
        tv_exchange = (TextView) getActivity().findViewById(R.id.tv_exchange);
        tv_exchange.setOnClickListener(this);
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs_bonus );
        mViewPager = (ViewPager) getActivity().findViewById(R.id.viewpagers);
        // With three tabs, a limit of 3 keeps every tab's fragment alive while the user switches
        // tabs, so none is rebuilt.
        mViewPager.setOffscreenPageLimit(3);
        mPagerAdapter =  new TabPagerAdapter(getChildFragmentManager(), getContext());
        for(int i =0; i< TAB_TITLE_RES_ID.length; i++){
            mPagerAdapter.addFragment(FragmentFactory.getInstance().getDisplayFragment(TAB_TITLE_RES_ID[i]), getString(TAB_TITLE_RES_ID[i]));   //title setting
        }
        mViewPager.setAdapter(mPagerAdapter);   //viewPager contain the created fragments
        // Keeps the tab indicator in step with swipes; setupWithViewPager below also makes tab
        // taps turn the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setupWithViewPager(mViewPager); //tabLayout contain the title of the fragments

        // The reply comes back later in onEvent as EVENT_GET_PRODUCT; until then the exchange
        // dialog will not open.
        BonusApi.getInstance().GetBonusProduct(getContext());
    }

    public void setBonusView(String point){
        tv_bonus.setText(getString(R.string.bonus_text1) + point );
    }

    /**
     * Called by EventBus for each DataEvent; events of any other list type are ignored.
     */
    public void onEvent(DataEvent event) {
        if(event.getListType().equals(DataEvent.EVENT_GET_PRODUCT)){
            // Both lists are rebuilt from scratch, so a repeated reply does not append duplicates.
            mBonusProductList.clear();
            charSequences.clear();
            JSONArray jsonArray = event.getJsonArray();
            JSONObject jsonObject;
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    mBonusProductList.add(new BonusProductListItem(jsonObject.getString("pp_id"), jsonObject.getString("pp_name"), jsonObject.getString("pp_count"), jsonObject.getInt("pp_point")));
                    charSequences.add(new String(jsonObject.getString("pp_name")));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            mProductName = charSequences.toArray(new CharSequence[charSequences.size()]);
            // Built only for the first reply; later replies keep the old array even if the product
            // count changed. E.g. three products give {true, false, false}; an empty reply gives
            // an empty, non-null array, so the dialog still opens with no rows.
            if(mIsSelectedArray == null) {
                mIsSelectedArray = new boolean[mBonusProductList.size()];
                Arrays.fill(mIsSelectedArray, false);
                if (mIsSelectedArray.length > 0) {
                    mIsSelectedArray[0] = true;
                }
            }
        }else if (event.getListType().equals(DataEvent.EVENT_BONUS_INSERT_EXCHANGE)){
            try{
                setBonusView(event.getJsonObject().getString("m_points"));
                // Asks the pager to refresh its tabs once the new balance is shown.
                mPagerAdapter.notifyDataSetChanged();
            }
            catch(JSONException e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_exchange:
                createExchangeChoiceDialog();
                break;
        }
    }

    /**
     * Last row tapped in the dialog, -1 until a row is tapped in it; pressing done then exchanges
     * nothing.
     */
    int choice;
    private void createExchangeChoiceDialog(){
        // Repeated taps while the dialog is open do not stack a second dialog, and none opens
        // before the product list has arrived (mIsSelectedArray is null until then).
        if((mAlertDialog == null || !mAlertDialog.isShowing()) && mIsSelectedArray != null) {
            // Snapshot that cancel restores.
            final boolean[] mPreIsSelectedArray = Arrays.copyOf(mIsSelectedArray, mIsSelectedArray.length);
            choice = -1;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.bonus_item));
            // -1 opens the dialog with no row checked, matching the reset of choice above.
            builder.setSingleChoiceItems(mProductName, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choice = which;
                }
            });
            builder.setPositiveButton(getString(R.string.action_done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The outcome comes back through onEvent as EVENT_BONUS_INSERT_EXCHANGE. A
                    // refresh while the dialog is open may have shortened the list.
                    if (choice >= 0 && choice < mBonusProductList.size()) {
                        BonusApi.getInstance().ExecuteInsertExchange(getContext(), MemberPrefUtils.getMID(getContext()), mBonusProductList.get(choice).getProductId());
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsSelectedArray = Arrays.copyOf(mPreIsSelectedArray, mPreIsSelectedArray.length);
                }

            });

            mAlertDialog = builder.create();
            mAlertDialog.show();
            // Reports the open exchange dialog to analytics as a screen under a fixed name.
            CommonUtils.sendTrackScreenNameToGA("兌換");
        }
    }
}
