/*
 * Adapts a list of TagRecommendListItem objects to list rows, each showing a video subject, a tag
 * name and an audit status text. getView inflates the row layout given to the constructor once per
 * recycled view. It keeps that view's three TextViews in a ViewHolder stored as the view's tag, so
 * later calls only refill the text.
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

public class TagRecommendAdapter extends BaseAdapter {

    private static final String TAG = "TagRecommendAdapter";
    private final LayoutInflater inflater;
    private Context context;
    private int mResource;
    private ArrayList<TagRecommendListItem> mTagRecommendListItem = new ArrayList<TagRecommendListItem>();

    /**
     * Keeps the caller's list itself rather than a copy, so getCount and getView read whatever
     * that list holds at the time.
     */
    public TagRecommendAdapter(Context context, int resource, ArrayList<TagRecommendListItem> mTagRecommendListItem) {
        this.context = context;
        this.mResource = resource;
        this.mTagRecommendListItem = mTagRecommendListItem;
        this.inflater = LayoutInflater.from(context);
    }

    // 告訴系統有幾個listView的item要建立
    @Override
    public int getCount() {
        return mTagRecommendListItem.size();
    }

    // 回傳(get)指定位子(position)上的資料物件
    @Override
    public TagRecommendListItem getItem(int position) {
        return mTagRecommendListItem.get(position);
    }

    // 某個項目本身的id，如果用不到，可直接return 0;
    @Override
    public long getItemId(int position) {
        return 0;
    }

    // 返回一個View物件，View是listView裡單一ListItem的View，每個listItem有自己的View
    // 當上下捲動位置改變時，取得要顯示的項目位置(position)。既有項目的重用(convertView)，如果convertView不為null，就可以直接使用不用重新建立
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // 當前position位子的資料物件

        final TagRecommendListItem current = mTagRecommendListItem.get(position);
        ViewHolder holder;
        // 如果convertView為null，則表示目前這個View從來沒有被建立過，所以要利用LayoutInflater來建立
        if (view == null) {
            // The layout must contain video_subject, tag_name and status views, or the setText
            // calls below fail on a null holder field. Passing false lets the parent supply layout
            // parameters without attaching the row, since the list view attaches it itself.
            view = inflater.inflate(mResource, parent, false);

            // holder內的資料內容(view)，不須參照到外層的variable，所以採宣告靜態類別ViewHolder
            holder = new ViewHolder();
            holder.video_subject = (TextView) view.findViewById(R.id.video_subject);
            holder.tag_name = (TextView) view.findViewById(R.id.tag_name);
            holder.status = (TextView) view.findViewById(R.id.status);

            view.setTag(holder);
        } else {
            // ViewHolder主要用來減少findViewById()在取值的次數，當呼叫getView()時如果有儲存過就直接讀取
            holder = (ViewHolder) view.getTag();
        }

        holder.video_subject.setText(current.getVideoSubject());
        holder.tag_name.setText(current.getTagName());
        // Status 0 shows the unaudited string and 1 the audited string; any other value sets no
        // status text.
        if(current.getT_status() == 0){
            holder.status.setText(context.getText(R.string.unaudited));
        }else if(current.getT_status() == 1){
            holder.status.setText(context.getText(R.string.audited));
        }

        // 回傳view object
        return view;
    }
    // 把View都在ViewHolder設完一次，待使用者在捲動時重用，不需要再重新findViewById，節省性能

    private static class ViewHolder {
        public TextView video_subject;
        public TextView tag_name;
        public TextView status;

    }

}
