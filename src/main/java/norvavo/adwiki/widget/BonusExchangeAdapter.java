/*
 * Binds each row through a cached holder, so recycled rows skip the view lookups.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import norvavo.adwiki.R;

/**
 * List adapter that shows the product name and serial number of each exchange record.
 */
public class BonusExchangeAdapter extends BaseAdapter{

    private int mResource;
    private final LayoutInflater inflater;
    private Context context;
    /**
     * The constructor replaces the initial list with its argument, stored by reference, so later
     * changes to the caller's list show after notifyDataSetChanged.
     */
    private ArrayList<BonusExchangeListItem> mBonusExchangeList = new ArrayList<BonusExchangeListItem>();

    public BonusExchangeAdapter(Context context, int resource, ArrayList<BonusExchangeListItem> itemList){
        this.context = context;
        mResource = resource;
        mBonusExchangeList = itemList;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return mBonusExchangeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mBonusExchangeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        BonusExchangeListItem current = mBonusExchangeList.get(position);
        // A new row is inflated only when no recycled view is offered; otherwise the holder saved
        // in its tag supplies the two TextViews. The layout must contain both ids.
        if (view == null) {
            view = inflater.inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.store = (TextView)view.findViewById(R.id.tv_mec_store);
            holder.serialNo = (TextView)view.findViewById(R.id.tv_mec_serialno);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.store.setText(current.getName());
        holder.serialNo.setText(current.getSerialno());
        return view;
    }

    private static class ViewHolder {
        public TextView store;
        public TextView serialNo;
    }
}
