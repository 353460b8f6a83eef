/*
 * Binds VideoRecommendListItem objects to rows that show a subject and an audited or unaudited
 * label. Rows are reused through a ViewHolder kept in the view's tag, and the list is held by
 * reference.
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

public class VideoRecommendAdapter extends BaseAdapter{

	private final LayoutInflater inflater;
	private Context context;
	private int mResource;
	private ArrayList<VideoRecommendListItem> mVideoRecommendListItem = new ArrayList<VideoRecommendListItem>();
	private static final String TAG = "shinhua";
	
	
	public VideoRecommendAdapter(Context context, int resource, ArrayList<VideoRecommendListItem> mVoideRecommendListItem){

		this.context = context;
		mResource = resource;
		this.mVideoRecommendListItem = mVoideRecommendListItem;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mVideoRecommendListItem.size();
	}

	@Override
	public VideoRecommendListItem getItem(int position) {
		return mVideoRecommendListItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so only the position identifies a row.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		VideoRecommendListItem item = mVideoRecommendListItem.get(position);
		ViewHolder holder;
		
		// Looks up the child views only when a row is first inflated, not when one is recycled.
		if (view == null) {
			view = inflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.video_subject = (TextView) view.findViewById(R.id.v_subject);		
			holder.video_status = (TextView) view.findViewById(R.id.v_status);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.video_subject.setText(item.getVideoSubject());
		
		// getVideoStatus returns false for every status except "1", so the else-if always runs
		// when the first test fails. Each row gets one of the two labels, which overwrites any
		// text left on a recycled row.
		if(item.getVideoStatus()){
			holder.video_status.setText(context.getText(R.string.audited));
		}else if(!item.getVideoStatus()){
			holder.video_status.setText(context.getText(R.string.unaudited));
		}
		
		
		

		return view;
	}
	
	private static class ViewHolder {
		public TextView video_subject;
		public TextView video_status;
		
	}
	

}
