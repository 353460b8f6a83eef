/*
 * Shows a member's watch history as rows with thumbnail, title and playing time, reusing recycled
 * rows through a ViewHolder in the row's tag. Each row's menu icon carries its position in its
 * tag, and onClick opens a popup for that position. Delete sends the item id to ViewLogApi with
 * type "v". That request's completion fetches the log again and posts it on the EventBus, so this
 * adapter never changes its own list. Share passes the item's URL on, and favorite opens the
 * collect dialog with the member id and item id.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import norvavo.adwiki.R;
import norvavo.adwiki.utils.CollectUtils;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;

public class WatchHistoryAdapter extends BaseAdapter  implements View.OnClickListener {
	
	private final LayoutInflater inflater;
	private Context mContext;
	private int mResource;
	/**
	 * Replaced by the caller's list object in the constructor, not a copy.
	 */
	private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();
	
	private static final String TAG = WatchHistoryAdapter.class.getSimpleName();
	private CollectUtils collectUtils = null;
	
	public WatchHistoryAdapter(Context context, int resource, ArrayList<VideoListItem> videoListItem){
		
		mContext = context;
		mResource = resource;
		mVideoListItem = videoListItem;
		inflater = LayoutInflater.from(context);
	}
	

	@Override
	public int getCount() {
		return mVideoListItem.size();
	}

	@Override
	public Object getItem(int position) {
		return mVideoListItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so rows are identified by position alone.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		VideoListItem item = mVideoListItem.get(position);
		ViewHolder holder;

		collectUtils = new CollectUtils(mContext);

		// Child views are looked up only for a newly inflated row; a recycled row reuses the
		// holder in its tag.
		if (view == null) {
			view = inflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
			holder.videoTitle = (TextView) view.findViewById(R.id.video_title);
			holder.playingTime = (TextView) view.findViewById(R.id.playingtime);
			holder.menu= (ImageView) view.findViewById(R.id.video_menu);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		CommonUtils.setThumbnailImageResource(mContext, item.getVideoPhoto(), holder.thumbnailView);
		holder.videoTitle.setText(item.getTitle());
		String playingTime = item.getPlayingTime();
		holder.playingTime.setText(playingTime);
		// Sets both backgrounds so a recycled row drops the dark overlay when the new item has no
		// playing time.
		if(!TextUtils.isEmpty(playingTime)){
			holder.playingTime.setBackgroundColor(Color.parseColor("#CC000000"));
		}else{
			holder.playingTime.setBackgroundColor(Color.TRANSPARENT);
		}
		// The tag and listener are set on every bind, because a recycled row may now stand for
		// another position. The icon is shown whether or not a member is logged in.
		holder.menu.setTag(position);
		holder.menu.setOnClickListener(this);
		
		
		return view;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.video_menu:
			// Reads back the Integer position set in getView.
			showVideoMenu(view, (Integer)view.getTag());
			break;
		}
	}
	
	/**
	 * Opens the log menu under the tapped icon and wires its delete, share and favorite entries to
	 * the item at the captured position.
	 */
	private void showVideoMenu(View anchorView, final int position){
		 LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View view = mLayoutInflater.inflate(R.layout.menu_video_log, null);
		 final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT,true);
		 popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		 int[] local = new int[2];
		 anchorView.getLocationOnScreen(local);
		 // measure(0, 0) gives the popup's natural width before it is shown.
		 view.measure(0, 0);
		 // Lines up the right edges. A popup 300 px wide and an icon 48 px wide give xoff = -252;
		 // yoff then lifts the popup 16 px over the icon.
		 int xoff = -1*view.getMeasuredWidth() + anchorView.getWidth();
		 int yoff = -1*( 16 );
		 popupWindow.showAsDropDown(anchorView, xoff, yoff);
		 LinearLayout delLayout = (LinearLayout)view.findViewById(R.id.del_layout);
		 delLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The isShowing check makes a tap after the popup has closed do nothing.
					if(popupWindow != null && popupWindow.isShowing()){
						// Sends the item's numeric id as text. ViewLogApi drops the request if a
						// delete or clear is still running.
						ViewLogApi.getInstance().DeleteViewLog(mContext, MemberPrefUtils.getMID(mContext), String.valueOf(mVideoListItem.get(position).getId()), "v");
						popupWindow.dismiss();
					}
				}
		 });
		 LinearLayout shareLayout = (LinearLayout)view.findViewById(R.id.share_layout);
		 shareLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popupWindow != null && popupWindow.isShowing()){
						// Shares the URL of the item at the position captured when the popup
						// opened.
						CommonUtils.shareTextTo(mContext, mVideoListItem.get(position).getVideoUrl());
						popupWindow.dismiss();
					}
				}
		 });
		 LinearLayout favoriteLayout = (LinearLayout)view.findViewById(R.id.favorite_layout);
		 favoriteLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popupWindow != null && popupWindow.isShowing()){
						// Sends the logged-in member id and the item id as text to the collect
						// dialog.
						CollectUtils.showCollectDialog(mContext, MemberPrefUtils.getMID(mContext),
								Integer.toString(mVideoListItem.get(position).getId()));
						popupWindow.dismiss();
					}
				}
		 });
		
		
	}
	
	private static class ViewHolder {
		public ImageView thumbnailView;
		private	TextView videoTitle;
		private	TextView playingTime;
		public ImageView menu;
	}

	
	

}
