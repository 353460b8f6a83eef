/*
 * Binds bonus-point history entries to list rows, reusing row views through a holder and picking a
 * plus or minus icon from the sign of each entry's points.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import norvavo.adwiki.R;

public class BonusRecordAdapter extends BaseAdapter{

    private int mResource;
    /**
     * Scratch value that getView resets and reparses for each row; it holds no state between
     * calls.
     */
    private int point;
    private final LayoutInflater inflater;
    private Context context;
    private ArrayList<BonusRecordListItem> mBonusRecordList = new ArrayList<BonusRecordListItem>();


    public BonusRecordAdapter(Context context, int resource, ArrayList<BonusRecordListItem> itemList){
        this.context = context;
        mResource = resource;
        // Stores the caller's list by reference, so it shares any later changes to it.
        mBonusRecordList = itemList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mBonusRecordList.size();
    }

    @Override
    public BonusRecordListItem getItem(int position) {
        return mBonusRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        BonusRecordListItem current = mBonusRecordList.get(position);
        if (view == null) {
            view = inflater.inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.bonusSubject = (TextView)view.findViewById(R.id.tv_bonus_title);
            holder.date = (TextView) view.findViewById(R.id.tv_bonus_date);
            holder.bonusPoint = (TextView) view.findViewById(R.id.tv_bonus_point);
            holder.bonusView = (ImageView) view.findViewById(R.id.iv_bonus);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.bonusSubject.setText(current.getBonusSubject());
        // The point text is shown exactly as stored, with no sign or unit added.
        holder.bonusPoint.setText(current.getBonusPoint());
        holder.date.setText(current.getCreateDate());

        point = 0;
        // The stored text must be a decimal integer such as "-20" or "+5"; anything else,
        // including null, throws NumberFormatException out of getView.
        point = Integer.parseInt(current.getBonusPoint());
        if(point > 0){
            holder.bonusView.setImageResource(R.drawable.ico_point);
        } else if (point < 0){
            holder.bonusView.setImageResource(R.drawable.ico_point_minus);
        } else {
            // Zero clears the icon, which matters for recycled rows: without it, a row reused from
            // a "-20" entry would keep the minus icon.
            holder.bonusView.setImageDrawable(null);
        }

        return view;
    }

    private static class ViewHolder {
        public TextView bonusSubject;
        public TextView date;
        public TextView bonusPoint;
        public ImageView bonusView;
    }
}
