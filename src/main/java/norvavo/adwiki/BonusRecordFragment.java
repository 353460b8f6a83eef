/*
 * Lists the member's point history. Each time the view is built, it asks BonusApi for the records
 * of the stored member id. The reply arrives on EventBus as a DataEvent of type
 * EVENT_GET_BONUS_RECORD, whose JSON array refills mBonusRecordList behind the adapter.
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
import norvavo.adwiki.widget.BonusRecordAdapter;
import norvavo.adwiki.widget.BonusRecordListItem;

/**
 * Point history tab of the bonus screen. The list is requested each time the view is built and
 * arrives as EVENT_GET_BONUS_RECORD.
 */
public class BonusRecordFragment extends BaseFragment {

    private ArrayList<BonusRecordListItem> mBonusRecordList = new ArrayList<BonusRecordListItem>();
    private BonusRecordAdapter mBonusRecordAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered until onDestroy, which is longer than the view lives.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus_record, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_bonus_record);
        // The adapter shares mBonusRecordList, so changes to the list show after
        // notifyDataSetChanged.
        mBonusRecordAdapter = new BonusRecordAdapter(getContext(), R.layout.list_item_bonus_record, mBonusRecordList);
        listView.setAdapter(mBonusRecordAdapter);

        // Only starts the request; the records come back through onEvent.
        BonusApi.getInstance().GetBonusRecord(getContext(), MemberPrefUtils.getMID(getContext()));
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(DataEvent event) {
        // Events for the other bonus tabs are ignored.
        if (event.getListType().equals(DataEvent.EVENT_GET_BONUS_RECORD)) {
            // Cleared first, so a second reply replaces the rows and does not duplicate them.
            mBonusRecordList.clear();
            // Unlike the certificates tab, this event carries a plain array rather than an object.
            JSONArray jsonArray = event.getJsonArray();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    // All three fields are read as strings, including the subtotal.
                    mBonusRecordList.add(new BonusRecordListItem(jsonData.getString("mp_text"),
                            jsonData.getString("mp_subtotal"), jsonData.getString("created_date")));
                }
            } catch (JSONException e) {
                // An entry missing a key ends the loop, and the entries before it are kept.
                e.printStackTrace();
            }
            // Runs even after an error, so any partial list is shown.
            mBonusRecordAdapter.notifyDataSetChanged();
        }
    }
}
