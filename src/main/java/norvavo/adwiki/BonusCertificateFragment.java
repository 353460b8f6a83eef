/*
 * Lists the member's exchanged certificates. Each time the view is built, it asks BonusApi for the
 * exchange records of the stored member id. The reply arrives on EventBus as a DataEvent of type
 * EVENT_GET_BONUS_EXCHANGED. Its "point" value goes to the parent fragment's label, and its
 * "exchangeList" array refills mBonusExchangeList, which the adapter displays.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.BonusApi;
import norvavo.adwiki.widget.BonusExchangeAdapter;
import norvavo.adwiki.widget.BonusExchangeListItem;

/**
 * Exchange certificates tab of the bonus screen. The reply also carries the member's point total,
 * which goes to the parent's label.
 */
public class BonusCertificateFragment extends BaseFragment {

    private ArrayList<BonusExchangeListItem> mBonusExchangeList = new ArrayList<BonusExchangeListItem>();
    private BonusExchangeAdapter mBonusExchangeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registration lasts from onCreate to onDestroy, so it outlives each view of the
        // fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus_certificate, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_bonus_certificate);
        // The adapter wraps this same list object, so clearing and adding to it and then calling
        // notifyDataSetChanged redraws the rows.
        mBonusExchangeAdapter = new BonusExchangeAdapter(getContext(), R.layout.list_item_bonus_exchange, mBonusExchangeList);
        listView.setAdapter(mBonusExchangeAdapter);

        // The reply comes back later as a DataEvent, not as a return value.
        BonusApi.getInstance().GetBonusExchangedRecord(getContext(), MemberPrefUtils.getMID(getContext()));
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(DataEvent event) {
        // Every DataEvent on the bus reaches this method, so other list types are ignored here.
        if (event.getListType().equals(DataEvent.EVENT_GET_BONUS_EXCHANGED)) {
            // Cleared before parsing, so a repeated reply replaces the rows instead of appending
            // to them.
            mBonusExchangeList.clear();
            JSONObject data = event.getJsonObject();
            // The fragment has to be nested in a BonusExchangeFragment, because the cast on
            // getParentFragment throws for any other parent.
            try {
                ((BonusExchangeFragment) getParentFragment()).setBonusView(data.getString("point"));
                JSONArray jsonArray = data.getJSONArray("exchangeList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    // Each record needs pp_name, an int pp_point, pp_serialno and created_date.
                    mBonusExchangeList.add(new BonusExchangeListItem(jsonData.getString("pp_name"),
                            jsonData.getInt("pp_point"), jsonData.getString("pp_serialno"),
                            jsonData.getString("created_date")));
                }
            } catch (JSONException e) {
                // A missing key stops the loop. Rows already added stay in the list.
                e.printStackTrace();
            }
            // Called even after a parse error, so any rows parsed before it still show.
            mBonusExchangeAdapter.notifyDataSetChanged();
        }
    }
}
