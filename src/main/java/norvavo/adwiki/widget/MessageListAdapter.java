/*
 * Backs an expandable list for a message thread. Group 0 is a compose row with the member's photo
 * and an input box, later groups are top-level messages, and each group's children are that
 * message's replies. Groups and children are read directly from the list passed in, so the first
 * element stands in for the compose row; its fields are never shown, though its replies still
 * count as children. Two group view types keep recycled compose rows and message rows apart.
 * Posting and reply taps go out through OnMessageListener, which setListener must supply first,
 * because the handlers call it without a null check.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import norvavo.adwiki.R;
import norvavo.adwiki.VideoDetailActivity;
import norvavo.adwiki.utils.MemberPrefUtils;

public class MessageListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = VideoDetailActivity.class.getSimpleName();

	/**
	 * Group view type ids must stay within 0 to getGroupTypeCount() - 1 for the framework's
	 * recycling to work.
	 */
	private static final int VIEW_TYPE_POST_MESSAGE = 0;
	private static final int VIEW_TYPE_REPLY_MESSAGE = 1;

	private Context mContext;
	/**
	 * Holds one entry per group, in display order.
	 */
	private List<ReplyHeadMessageListItem> mReplyHeadMessageListItem;
	private OnMessageListener mOnMessageListener;

	public MessageListAdapter(Context context, List<ReplyHeadMessageListItem> ReplyHeadMessageListItem) {
		mContext = context;
		mReplyHeadMessageListItem = ReplyHeadMessageListItem;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Child positions index into the reply list of that group's entry.
		return mReplyHeadMessageListItem.get(groupPosition).getReplyMessageListItem().get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final ReplyMessageListItem replyMessageListItem = (ReplyMessageListItem) getChild(groupPosition, childPosition);

		// All child rows share one layout, so any recycled child view can be rebound, and a new
		// view is inflated only when none is offered.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item_reply_message, null);
		}

		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView message = (TextView) convertView.findViewById(R.id.message);
		TextView date = (TextView) convertView.findViewById(R.id.date);

		name.setText(replyMessageListItem.getName());
		message.setText(replyMessageListItem.getText());
		// An unparseable date comes back as null, and the date text shows empty.
		date.setText(this.getCustomCreatedDateFormat(replyMessageListItem.getCreatedDate()));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mReplyHeadMessageListItem.get(groupPosition).getReplyMessageListItem().size();
	}

	@Override
	public int getGroupType(int groupPosition) {
		// Only the first group is the compose row; every later group is a message.
		int type = (groupPosition == 0) ? VIEW_TYPE_POST_MESSAGE : VIEW_TYPE_REPLY_MESSAGE;
		return type;
	}

	@Override
	public int getGroupTypeCount() {
		// Must equal the number of distinct values getGroupType returns, so recycled compose and
		// message views stay in separate pools.
		return 2;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mReplyHeadMessageListItem.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mReplyHeadMessageListItem.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final ReplyHeadMessageListItem replyHeadMessageListItem = (ReplyHeadMessageListItem) getGroup(groupPosition);

		int viewType = getGroupType(groupPosition);

		// The framework offers only a recycled view of the same group type, so inflating by type
		// is needed only when nothing is offered.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (viewType == VIEW_TYPE_POST_MESSAGE) {
				convertView = infalInflater.inflate(R.layout.list_item_post_message, null);
			} else if (viewType == VIEW_TYPE_REPLY_MESSAGE) {
				convertView = infalInflater.inflate(R.layout.list_item_reply_main_message, null);
			}
		}

		if (viewType == VIEW_TYPE_POST_MESSAGE) {
			BezelImageView user_photo = (BezelImageView) convertView.findViewById(R.id.user_photo);
			// The stored picture URL of the signed-in member is used; when it is null or empty,
			// the bundled profile picture is loaded instead.
			String pitureUrl = MemberPrefUtils.getPictureUrl(mContext);
			if(!TextUtils.isEmpty(pitureUrl)) {
				Picasso.with(mContext)
					   .load(pitureUrl)
					   .into(user_photo);
			} else {
				Picasso.with(mContext)
					   .load(R.drawable.profile_pic)
					   .into(user_photo);
			}

			final EditText postMessageView = (EditText) convertView.findViewById(R.id.post_message);
			// Every bind sets a new listener, which replaces the one a recycled compose row
			// already had.
			postMessageView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-up event on the "enter" button
					if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						// The current text goes out even when it is empty, and the box is cleared
						// afterward.
						mOnMessageListener.addPostMessageListener(postMessageView.getText().toString());
						postMessageView.setText(null);
					}
					return false;
				}
			});
		} else if (viewType == VIEW_TYPE_REPLY_MESSAGE) {
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView message = (TextView) convertView.findViewById(R.id.message);
			TextView date = (TextView) convertView.findViewById(R.id.date);
			TextView replyCount = (TextView) convertView.findViewById(R.id.reply_count);
			TextView reply = (TextView) convertView.findViewById(R.id.reply);

			name.setText(replyHeadMessageListItem.getName());
			message.setText(replyHeadMessageListItem.getText());
			date.setText(this.getCustomCreatedDateFormat(replyHeadMessageListItem.getCreatedDate()));
			// The reply count is shown after a ". " prefix.
			replyCount.setText(this.getCustomReplyCountText(replyHeadMessageListItem.getReplys()));
			// The listener captures this group's item, so a recycled row reports the id of the
			// message it shows now.
			reply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnMessageListener.addReplyMessageListener(replyHeadMessageListItem.getMessageId());
				}
			});
		}

		return convertView;
	}

	/**
	 * Parses with the pattern "yyyy-MM-dd HH:mm:ss" and reformats as a two-digit month and day
	 * followed by the 月 and 日 markers. Both use the default locale and time zone. On a
	 * ParseException the stack trace is printed and null is returned.
	 */
	private String getCustomCreatedDateFormat(String yymmddhhmm) {
		SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		String formattedDate = null;
		try {
			date = originalFormat.parse(yymmddhhmm);
			formattedDate = new SimpleDateFormat("MM月dd日").format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formattedDate;
	}

	/**
	 * Appends ". " and then the count string; a null count yields ". null".
	 */
	private CharSequence getCustomReplyCountText(String messageCount) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(". ");
		stringBuilder.append(messageCount);
		return stringBuilder;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which shift when the list changes, so they cannot be stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are selectable, so the list still delivers child click events.
		return true;
	}

	public void setListener(OnMessageListener listener) {
		mOnMessageListener = listener;
	}

	/**
	 * Carries the posted text, or the id of the message being replied to.
	 */
	public interface OnMessageListener {
		void addPostMessageListener(String message);
		void addReplyMessageListener(String messageId);
	}
}
