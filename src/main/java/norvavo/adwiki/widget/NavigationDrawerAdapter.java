/*
 * Binds a list of NavigationDrawerItem rows into nav_drawer_item views for a RecyclerView drawer
 * and reports row taps by position. Each holder's clickable row gets the adapter itself as its
 * click listener. onBindViewHolder stores the row position as that view's tag, and onClick reads
 * it back, rebinds all rows and forwards the view and position to the registered OnClickListener.
 * Icons come from getResourceDrawable, which maps each item's string resource id to a drawable.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import norvavo.adwiki.R;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.DrawerViewHolder>
        implements View.OnClickListener {

    /**
     * Starts as an empty list so getItemCount is zero before data is given. The constructor
     * replaces it with the caller's list by reference, so later changes the caller makes show up
     * after notifyDataSetChanged.
     */
    private List<NavigationDrawerItem> data = Collections.emptyList();

    private LayoutInflater inflater;
    private OnClickListener listener = null;
    private Context mContext;
    private NavigationDrawerFragment mDrawerFragment = null;

    public NavigationDrawerAdapter(Context context, NavigationDrawerFragment fragment, List<NavigationDrawerItem> data) {
        mContext = context;
        mDrawerFragment = fragment;
        inflater = LayoutInflater.from(mContext);
        this.data = data;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_item, parent, false);
        DrawerViewHolder holder = new DrawerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        holder.itemView.setTag(position);
        // The tag on drawerItem is the one onClick reads, because drawerItem is the view the
        // holder registers for clicks; it is set on every bind so a recycled holder reports its
        // new position.
        holder.drawerItem.setTag(position);
        NavigationDrawerItem currentItem = data.get(position);
        holder.nav_icon.setImageResource(getResourceDrawable(currentItem.getRID()));

        if (currentItem.isShowDivider()) {
            holder.divider.setVisibility(View.VISIBLE);
        } else if (!currentItem.isShowDivider()) {
            holder.divider.setVisibility(View.INVISIBLE);
        }
        holder.tv_itemName.setText(currentItem.getItemName());
        // Size and color are reset on every bind because holders are recycled. Without this, a
        // holder that once showed the logout row would keep its 15sp grey style on another row.
        holder.tv_itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.tv_itemName.setTextColor(0xFF2D2E34);
        if (currentItem.getRID() == R.string.nav_logout) {
            holder.tv_itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            holder.tv_itemName.setTextColor(0xFF8D8E9A);
        }
    }

    /**
     * Maps an item's string resource id to its icon. Ids with no case here, such as my_list,
     * watch_article or login_register, keep the ico_fav default.
     */
    private int getResourceDrawable(int Rid) {
        int id = R.drawable.ico_fav;

        switch (Rid) {
            case R.string.about:
                id = R.drawable.ico_about;
                break;
            case R.string.bonus_exchange:
                id = R.drawable.ico_gift;
                break;
            case R.string.contact_us:
                id = R.drawable.ico_contact;
                break;
            case R.string.my_recommend:
                id = R.drawable.ico_star_lg;
                break;
            case R.string.settings:
                id = R.drawable.ico_setting;
                break;
            case R.string.nav_logout:
                id = R.drawable.ico_logout;
                break;
            case R.string.tracking_list:
                id = R.drawable.ico_list;
                break;
            case R.string.watch_history:
                id = R.drawable.ico_play_history;
                break;
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in onBindViewHolder and is unboxed here.
        int position = (int) v.getTag();
        // Rebinds every visible row before the listener runs.
        notifyDataSetChanged();
        if (listener != null) {
            listener.OnItemClick(v, position);
        }
    }

    /**
     * An inner class rather than a static one, so its constructor can pass the enclosing adapter
     * as the click listener.
     */
    public class DrawerViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout drawerItem;
        public ImageView nav_icon;
        public TextView tv_itemName;
        public View divider;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            drawerItem = (LinearLayout) itemView.findViewById(R.id.drawer_item);
            nav_icon = (ImageView) itemView.findViewById(R.id.nav_icon);
            tv_itemName = (TextView) itemView.findViewById(R.id.item_name);
            divider = itemView.findViewById(R.id.nav_divider);
            drawerItem.setOnClickListener(NavigationDrawerAdapter.this);
        }
    }

    public void setOnItemClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void OnItemClick(View view, int position);
    }
}
