/*
 * Shows the point rules text. onCreateView binds the text view and asks BonusApi for the rules,
 * and the reply's "rules" string arrives as an EVENT_GET_POINT_RULES DataEvent.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.json.JSONException;

import norvavo.adwiki.sync.DataEvent;
import norvavo.adwiki.widget.BonusApi;

/**
 * Rule description tab of the bonus screen: shows the rules text of getPointRules.
 */
public class BonusRuleFragment extends BaseFragment {

    private TextView mRulesView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus_rule, container, false);
        mRulesView = (TextView) view.findViewById(R.id.tv_rules);

        // Requested again on every view build, after mRulesView is bound, which onEvent needs.
        BonusApi.getInstance().GetPointRules(getContext());
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(DataEvent event) {
        // Other DataEvent types on the bus are skipped.
        if (event.getListType().equals(DataEvent.EVENT_GET_POINT_RULES)) {
            try {
                // A missing "rules" key is only logged.
                mRulesView.setText(event.getJsonObject().getString("rules"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
