/*
 * Renders a task's questions as a form and writes the answers back into the TaskQuestion and
 * TaskItem objects it was given, which getmMissionQuestionListItem hands back afterward. Each row
 * shows a numbered title and, by question type, radio buttons (1), check boxes (2) or a text box
 * (3). Choice buttons are rebuilt on every bind from the items' selection flags. Their check
 * changes come to the adapter, which finds the matching item by the button's view id. Typed text
 * reaches its question through a per-row watcher that reads the row's current position from the
 * text box's tag.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import norvavo.adwiki.MainActivity;
import norvavo.adwiki.R;

public class MissionQuestionListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	private ArrayList<TaskQuestion> mMissionQuestionListItem = new ArrayList<TaskQuestion>();
	private Context mContext;

	/**
	 * Only afterTextChanged acts. It stores the finished text into the question whose position the
	 * text box's tag holds.
	 */
	class MyTextWatcher implements TextWatcher
	{
		private ViewHolder mHolder;

		public MyTextWatcher(ViewHolder holder)
		{
			mHolder = holder;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void afterTextChanged(Editable s)
		{     
			// The tag is set only while a type-3 question is bound, and the row's text box is
			// visible only then.
			int position = (Integer) mHolder.questionTextView.getTag();

			Log.i("jordan", "position : " + Integer.toString(position) + " list_item_inputvalue : " + s.toString());

			// Writes into the shared question object; no view state is kept.
			mMissionQuestionListItem.get(position).setTextboxText(s.toString());
		}
	}

	public MissionQuestionListAdapter(Context context, ArrayList<TaskQuestion> missionListItem) {
		mContext = context;
		mMissionQuestionListItem = missionListItem;
	}

	@Override
	public int getCount() {
		return mMissionQuestionListItem.size();
	}

	@Override
	public TaskQuestion getItem(int position) {
		return mMissionQuestionListItem.get(position);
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
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.list_item_mission, null);

			holder = new ViewHolder();
			holder.CheckBoxlistItemLayout = (LinearLayout) view.findViewById(R.id.checkbox_item_list_layout);
			holder.title = (TextView) view.findViewById(R.id.task_title);
			holder.questionTextView = (EditText) view.findViewById(R.id.question_textview);
			// One watcher per row; it follows the row's tag to the question bound last.
			holder.questionTextView.addTextChangedListener(new MyTextWatcher(holder));

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		TaskQuestion current = mMissionQuestionListItem.get(position);

		// The addition runs before the string concatenation, so position 0 with text "Name" shows
		// "1. Name".
		holder.title.setText(position+1 + ". " + current.getText());

		Log.i("jordan", "get type : " + current.getType());
		// Any type other than 1, 2 or 3 leaves the row's sections as they are.
		switch (current.getType()) {
			case 1:
				holder.questionTextView.setVisibility(View.GONE);
				holder.CheckBoxlistItemLayout.setVisibility(View.GONE);

				// The radio group is looked up only when a type-1 question is bound, so on other
				// rows holder.radioViewGroup may still be null; cases 2 and 3 check for that.
				holder.radioViewGroup = (ViewGroup) view.findViewById(R.id.radiogroup);
				holder.radioViewGroup.setVisibility(View.VISIBLE);
				addRadio(holder, position);
				break;
			case 2:
				if (holder.radioViewGroup != null) {
					holder.radioViewGroup.setVisibility(View.GONE);
				}

				holder.questionTextView.setVisibility(View.GONE);

				holder.CheckBoxlistItemLayout.setVisibility(View.VISIBLE);
				addCheckBox(holder, position);
				break;
			case 3:
				Log.i("jordan", "textbox isFocus : " + holder.questionTextView.isFocused());
				Log.i("jordan", "textbox isFocus : " + holder.questionTextView.isActivated());
				Log.i("jordan", "textbox isFocus : " + holder.questionTextView.isInEditMode());

				int id = current.getId();

				if (holder.radioViewGroup != null) {
					holder.radioViewGroup.setVisibility(View.GONE);
				}
				holder.CheckBoxlistItemLayout.setVisibility(View.GONE);
				
				holder.questionTextView.setVisibility(View.VISIBLE);
				// The tag must be set before setText, because setText fires the watcher. With the
				// old tag, the watcher would copy this question's text into the question the row
				// showed before.
				holder.questionTextView.setTag(position);
				// A recycled row shows this question's own answer, not the one typed before.
				holder.questionTextView.setText(current.getTextboxText());

				holder.questionTextView.requestFocus();
				break;
			default:
				break;
		}
		
		return view;
	}

	/**
	 * Clears the previous buttons and adds one per item, with the button id set to the item id.
	 * The listener is attached before setChecked, so restoring a checked state fires
	 * onCheckedChanged, which writes the same value back.
	 */
	private void addRadio(ViewHolder holder, int position) {
		holder.radioViewGroup.removeAllViews();

		for (int i = 0; i<mMissionQuestionListItem.get(position).getItem().size(); i++) {
			TaskItem currentTaskItem = mMissionQuestionListItem.get(position).getItem().get(i);

			RadioButton rdbtn = new RadioButton(mContext);
			rdbtn.setId(currentTaskItem.getId());
			rdbtn.setText(currentTaskItem.getText());
			rdbtn.setOnCheckedChangeListener(this);
			rdbtn.setChecked(currentTaskItem.getIsSelected());
			holder.radioViewGroup.addView(rdbtn);
		}
	}

	/**
	 * Works like addRadio but fills the check-box layout, so several items may stay selected.
	 */
	private void addCheckBox(ViewHolder holder, int position) {
		holder.CheckBoxlistItemLayout.removeAllViews();

		for (int i = 0; i<mMissionQuestionListItem.get(position).getItem().size(); i++) {
			TaskItem currentTaskItem = mMissionQuestionListItem.get(position).getItem().get(i);

			CheckBox cb = new CheckBox(mContext);
			cb.setId(currentTaskItem.getId());
			cb.setText(currentTaskItem.getText());
			cb.setOnCheckedChangeListener(this);
			cb.setChecked(currentTaskItem.getIsSelected());
			holder.CheckBoxlistItemLayout.addView(cb);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		Log.i("jordan", "id is : " + v.getId());
		adjustSelectStatus(v, isChecked);
	}

	/**
	 * Scans every item of every question and sets the new state on each whose id equals the
	 * button's. Ids must therefore be unique across the whole task: if questions 1 and 3 both had
	 * an item with id 5, one tap would change both.
	 */
	private void adjustSelectStatus(CompoundButton v, boolean isChecked) {
		for (int i = 0; i < mMissionQuestionListItem.size(); i++) {
			TaskQuestion currentQuestion = mMissionQuestionListItem.get(i);

			for (int j = 0; j<currentQuestion.getItem().size(); j++) {
				TaskItem currentItem = currentQuestion.getItem().get(j);

				if (v.getId() == currentItem.getId()) {
					currentItem.setIsSelected(isChecked);
				}
			}
		}
	}

	/**
	 * Returns the same list the adapter edits, carrying the answers chosen or typed so far.
	 */
	public ArrayList<TaskQuestion> getmMissionQuestionListItem() {
		return mMissionQuestionListItem;
	}

	/**
	 * Per-row widget references stored in the row's tag, so a recycled row is rebound without
	 * looking the widgets up again.
	 */
	private static class ViewHolder {
		public TextView title;
		public ViewGroup radioViewGroup;
		public LinearLayout CheckBoxlistItemLayout;
		public EditText questionTextView;
		public LinearLayout missionLayout;
	}
}
