/*
 * Turns a list of VideoListItem objects into list rows and gives each row a popup menu for delete,
 * share or favorite. getView reuses recycled rows through a ViewHolder kept in the row's tag, then
 * fills in the thumbnail, the optional ranking, the title, the view count and two overlay labels.
 * For logged-in members it stores the row position in the menu icon's tag, and onClick reads that
 * tag back to open the popup at that position. mFlag decides which popup entries appear. Delete
 * only tells the registered OnDeleteListener; share and favorite go to the utility classes.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import norvavo.adwiki.MainActivity;
import norvavo.adwiki.R;
import norvavo.adwiki.utils.CollectUtils;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;

public class VideoListAdapter extends BaseAdapter implements View.OnClickListener{

    /**
     * The tag is MainActivity's simple name, so log lines from this adapter appear under that
     * activity's tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
	
	private final LayoutInflater mInflater;
	private Context mContext;
	private int mResource;
	/**
	 * The constructor always replaces this empty list with the caller's list object, not a copy,
	 * so the caller's changes show after notifyDataSetChanged.
	 */
	private ArrayList<VideoListItem> mVideoListItem = new ArrayList<VideoListItem>();
	private OnDeleteListener mOnDeleteListener;
	private EventBus mEventBus;
	/**
	 * Stays 0 with the short constructor. In showVideoMenu, 1 shows delete and hides favorite. Any
	 * value with bit 2 set hides both, so 3 gives 3 & 2 = 2 and shows share only. Every other
	 * value, such as 0, shows favorite but not delete.
	 */
	private int mFlag;
	private String folderId;
	private CollectUtils collectUtils = null;
	
	/**
	 * Leaves mFlag at 0 and folderId null, so the popup offers share and favorite.
	 */
	public VideoListAdapter(Context context, int resource, ArrayList<VideoListItem> videoListItem){

		mContext = context;
		mResource = resource;
		mVideoListItem = videoListItem;
		mInflater = LayoutInflater.from(context);
		mEventBus = EventBus.getDefault();
	}
	public VideoListAdapter(Context context, int resource, ArrayList<VideoListItem> videoListItem, int flag, String _folderId){

		mContext = context;
		mResource = resource;
		mVideoListItem = videoListItem;
		mInflater = LayoutInflater.from(context);
		mFlag = flag;
		folderId = _folderId;
		mEventBus = EventBus.getDefault();
	}
	@Override
	public int getCount() {
		return mVideoListItem.size();
	}

	@Override
	public VideoListItem getItem(int position) {
		return mVideoListItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position, as in OnItemDelete.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		VideoListItem item = mVideoListItem.get(position);
		ViewHolder holder;
		
		collectUtils = new CollectUtils(mContext);
		
		// Inflates and looks up the child views only when no recycled row is given; a recycled row
		// brings its holder in its tag.
		if (view == null) {
			view = mInflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
			holder.ranking = (TextView) view.findViewById(R.id.video_ranking);
			holder.title = (TextView) view.findViewById(R.id.video_title);
			holder.viewCount = (TextView) view.findViewById(R.id.video_view_count);
			holder.playingTime = (TextView) view.findViewById(R.id.playingtime);
			holder.viewStatus = (TextView) view.findViewById(R.id.view_status);
			holder.menu= (ImageView) view.findViewById(R.id.video_menu);
			

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		CommonUtils.setThumbnailImageResource(mContext, item.getVideoPhoto(), holder.thumbnailView);
		
		// findViewById returns null when the layout lacks the id, so layouts without a ranking
		// field skip this step.
		if(holder.ranking!=null){
			holder.ranking.setText(String.valueOf(item.getRanking()));
		}

		holder.title.setText(item.getTitle());
		holder.viewCount.setText(String.valueOf(item.getViewCount()));
		String playingTime = item.getPlayingTime();
		holder.playingTime.setText(playingTime);
		// A recycled row may still carry the previous item's dark background, so both branches set
		// it. TextUtils.isEmpty treats null as empty.
		if(!TextUtils.isEmpty(playingTime)){
			holder.playingTime.setBackgroundColor(Color.parseColor("#CC000000"));
		}else{
			holder.playingTime.setBackgroundColor(Color.TRANSPARENT);
		}
		
		String viewStatus = item.getViewStatus();
		holder.viewStatus.setText(viewStatus);
		// Same reset rule as the playing-time label: a dark background only behind non-empty text.
		if(!TextUtils.isEmpty(viewStatus)){
			holder.viewStatus.setBackgroundColor(Color.parseColor("#CC000000"));
		}
		else{
			holder.viewStatus.setBackgroundColor(Color.TRANSPARENT);
		}
		// The menu is wired and shown only for logged-in members, also on a row hidden before a
		// login. The tag stores the row position that onClick reads back.
		boolean logStatus = MemberPrefUtils.isLogin(mContext);
		if(logStatus){
			holder.menu.setVisibility(View.VISIBLE);
			holder.menu.setTag(position);
			holder.menu.setOnClickListener(this);
		}else
			holder.menu.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.video_menu:
			// The tag is the Integer position set in getView for this row.
			showVideoMenu(view, (Integer)view.getTag());
			break;
		}
	}
	
	/**
	 * Inflates the menu layout, shows or hides its sections by mFlag, and opens it below the
	 * tapped icon. Each entry acts on the item at the captured position.
	 */
	private void showVideoMenu(View anchorView, final int position){
		 LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View view = mLayoutInflater.inflate(R.layout.menu_video, null);
		 final ViewGroup delLayout = (ViewGroup)view.findViewById(R.id.del_layout);
		 final ViewGroup shareLayout = (ViewGroup)view.findViewById(R.id.share_layout);
		 final ViewGroup favoriteLayout = (ViewGroup)view.findViewById(R.id.favorite_layout);
		 if(mFlag == 1){
			 delLayout.setVisibility(View.VISIBLE);
			 favoriteLayout.setVisibility(View.GONE);
		 }else if((mFlag & 2) == 2){
		   delLayout.setVisibility(View.GONE);
		   favoriteLayout.setVisibility(View.GONE);
		 }else{
			 delLayout.setVisibility(View.GONE);
			 favoriteLayout.setVisibility(View.VISIBLE);
		 }
		
		 // The last argument makes the popup focusable; together with the background set on the
		 // next line, a touch outside closes it.
		 final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT,true);
		 popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		 int[] local = new int[2];
		 anchorView.getLocationOnScreen(local);
		 // measure(0, 0) passes UNSPECIFIED specs, so the popup reports its natural width before
		 // it is shown. That width is needed for xoff.
		 view.measure(0, 0);
		 // Lines up the popup's right edge with the icon's right edge. For example, a popup 300 px
		 // wide and an icon 48 px wide give xoff = -252.
		 int xoff = -1*view.getMeasuredWidth() + anchorView.getWidth();
		 // Moves the popup up 16 px so it overlaps the bottom of the icon.
		 int yoff = -1*( 16 );
		 popupWindow.showAsDropDown(anchorView, xoff, yoff);
		 delLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The isShowing check makes a tap after the popup has closed do nothing. The
					// adapter removes no row itself; the listener must change the list and refresh
					// it.
					if(popupWindow != null && popupWindow.isShowing()){
						if(mOnDeleteListener!=null){
							mOnDeleteListener.OnItemDelete(position);
						}
						popupWindow.dismiss();
					}
				}
		  });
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
		 favoriteLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i(TAG, "click favoriteLayout " + position);
					if(popupWindow != null && popupWindow.isShowing()){
						// Sends the logged-in member id and the item's numeric id as text to the
						// collect dialog.
						CollectUtils.showCollectDialog(mContext, MemberPrefUtils.getMID(mContext),
								Integer.toString(mVideoListItem.get(position).getId()));
						popupWindow.dismiss();
					}
				}
		 });
		
		
	}
	
	
	/**
	 * Without a listener, delete only closes the popup.
	 */
	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		this.mOnDeleteListener = onDeleteListener;
	}
	
	private static class ViewHolder {
		public ImageView thumbnailView;
		public TextView title;
		public TextView ranking;
		public TextView viewCount;
		public TextView playingTime;
		public TextView viewStatus;
		public ImageView menu;
	}
	
	/**
	 * Receives a position in this adapter's list, not an item id.
	 */
	public interface OnDeleteListener{
		public void OnItemDelete(int position);
	}
}
