/*
 * Builds a PopupWindow dropdown from a LinkedHashMap whose keys are label strings and whose values
 * are drawable resource ids. The constructor stores the activity, map and click listener, then
 * calls popupWindowMore. That method fills a ListView through DropDownListAdapter and sizes the
 * window to the widest row, as measured by calculateLayoutWidth. Item taps go straight to the
 * caller's listener, and listViewPosition is only stored and returned for callers.
 */
package norvavo.adwiki.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.LinkedHashMap;

import norvavo.adwiki.R;

public class PopUpWindowCustomized extends PopupWindow{

    Activity act;
    private LinearLayout mainLayout;
    LinkedHashMap listItemMap;
    AdapterView.OnItemClickListener  ItemClicklistener;
    int listViewPosition;

    public PopUpWindowCustomized(Activity _act, LinkedHashMap _listItemMap, AdapterView.OnItemClickListener _ItemClicklistener){
        this.act = _act;
        this.listItemMap = _listItemMap;
        this.ItemClicklistener = _ItemClicklistener;
        popupWindowMore();
    }


    public void popupWindowMore() {
        // initialize a pop up window type
        mainLayout = new LinearLayout(act);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // the drop down list is a list view
        ListView listViewMore = new ListView(act);

        listViewMore.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keys come out in the map's insertion order, which sets the row order. The cast needs
        // every key to be a String, or toArray throws ArrayStoreException.
        String[] mapkey = (String[]) listItemMap.keySet().toArray(new String[listItemMap.size()]);
        DropDownListAdapter adapter = new DropDownListAdapter(act, listItemMap, mapkey);
        listViewMore.setAdapter(adapter);

        // Width is measured from inflated copies of the row layout because the ListView has not
        // been laid out yet.
        int biggestWidth = calculateLayoutWidth(mapkey, listViewMore);

        listViewMore.setBackgroundColor(Color.WHITE);
        listViewMore.setDividerHeight(0);
        listViewMore.setDivider(null);
        listViewMore.setOnItemClickListener(ItemClicklistener);

        mainLayout.addView(listViewMore);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);

        this.setFocusable(true);
        // A background drawable together with setOutsideTouchable lets a touch outside the window
        // close it.
        this.setBackgroundDrawable(new BitmapDrawable());

        Log.i("jordan", "enter cus");
        this.setWidth(biggestWidth);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setOutsideTouchable(true);
        this.setContentView(mainLayout);

    }

    private int calculateLayoutWidth(String[] mapkey, ViewGroup parent) {
        int biggestwidth = 0;

        for (int position = 0; position < mapkey.length; position++) {
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.dropdown_list_layout, parent, false);
            TextView textView = (TextView) itemView.findViewById(R.id.label);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);

            textView.setText(mapkey[position]);
            // Each value must be an Integer drawable id, or this cast fails.
            imageView.setImageResource((Integer) listItemMap.get(mapkey[position]));

            // measure(0, 0) passes UNSPECIFIED in both directions, so each row reports its natural
            // width; an empty map leaves the width at zero.
            itemView.measure(0, 0);
            if (biggestwidth < itemView.getMeasuredWidth()) {
                biggestwidth = itemView.getMeasuredWidth();
            }
        }

        return biggestwidth;

    }

    public int getListViewPosition() {
        return listViewPosition;
    }

    public void setListViewPosition(int listViewPosition) {
        this.listViewPosition = listViewPosition;
    }

    @Override
    public void dismiss(){
        super.dismiss();
    }


}
