/*
 * Shows a list of extra challenges, one row per item with the challenge subject and a tappable
 * image. Rows are recycled through a ViewHolder kept in each row's tag. Taps on the image go to
 * the adapter's own onClick, which identifies the challenge only by the view id that getView
 * copied from the item's id, and then just logs it.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import norvavo.adwiki.MainActivity;
import norvavo.adwiki.R;

public class MissionMoreChallengeAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * The empty list set here is replaced by the constructor's argument.
	 */
	private ArrayList<MissionMoreChallengeListItem> mMissionChallengeListItem = new ArrayList<MissionMoreChallengeListItem>();
	private Context mContext;
	private final LayoutInflater mInflater;

	public MissionMoreChallengeAdapter(Context context, ArrayList<MissionMoreChallengeListItem> missionListItem) {
		mContext = context;
		mMissionChallengeListItem = missionListItem;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mMissionChallengeListItem.size();
	}

	@Override
	public MissionMoreChallengeListItem getItem(int position) {
		return mMissionChallengeListItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;

		if (view == null) {
			// The parent is passed with false, so the parent's layout params apply but the list
			// still attaches the row itself.
			view = mInflater.inflate(R.layout.list_item_challenge, parent, false);

			holder = new ViewHolder();
			holder.subject = (TextView) view.findViewById(R.id.challenge_title);
			holder.gotChallengeImage = (ImageView) view.findViewById(R.id.gotchallenge_imageView);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		MissionMoreChallengeListItem current = mMissionChallengeListItem.get(position);

		holder.subject.setText(current.getSubject());
		holder.gotChallengeImage.setOnClickListener(this);
		// Setting the item id as the view id lets onClick tell rows apart. The holder keeps its
		// own reference, so rebinding a recycled row does not depend on the id set in the layout.
		holder.gotChallengeImage.setId(current.getId());

		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Only logs the id of the tapped challenge.
		Log.i("jordan", "challenge click id : " + v.getId());
	}

	private static class ViewHolder {
		public TextView subject;
		public ImageView gotChallengeImage;
	}

}
