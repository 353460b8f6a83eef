/*
 * Shows and posts comments for a video in an expandable list, where each group is a top-level
 * comment and its children are the replies to it. The list adapter and the fetch task share one
 * list of group items; the fetch task rebuilds that list in place and then notifies the adapter.
 * Posting a comment or a reply goes through the adapter's listener to an insert task, and each
 * successful insert starts a fresh fetch so the list reloads from the server. A reply needs the
 * target comment id to be stored in mMessageId before the reply dialog's OK button sends it.
 */
package norvavo.adwiki;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.MessageListAdapter;
import norvavo.adwiki.widget.ReplyHeadMessageListItem;
import norvavo.adwiki.widget.ReplyMessageListItem;

public class MessageBoardFragment extends BaseVideoDetailFragment implements ExpandableListView.OnItemClickListener {
    private static final String TAG = VideoDetailActivity.class.getSimpleName();
    private static final String ARG_MEMBER_ID = "member_id";

    private ExpandableListView mExpListView;

    /**
     * Built once in initExpListView around the current mReplyHeadMessageListItem reference, so it
     * only ever sees that list instance.
     */
    private MessageListAdapter mMessageListAdapter;
    /**
     * Shared with the adapter and rebuilt in place by GetCommentVideoTask, so the adapter sees
     * every reload without being given a new list.
     */
    private List<ReplyHeadMessageListItem> mReplyHeadMessageListItem = new ArrayList<>();

    /**
     * Each task field is non-null from its do...Task call until its onPostExecute or onCancelled
     * sets it back to null.
     */
    private InsertCommentTask mInsertCommentTask = null;
    private InsertCommentReplyTask mInsertCommentReplyTask = null;
    private GetCommentVideoTask mGetCommentVideoTask = null;
    /**
     * Id of the comment being replied to; set by the adapter's reply callback, read when the
     * dialog's OK is pressed, and cleared only on Cancel.
     */
    private String mMessageId;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param member_id member id stored in the fragment arguments.
     * @return A new instance of fragment MessageBoardFragment.
     */
    public static MessageBoardFragment newInstance(String member_id) {
        // Stores the member id in the arguments bundle so onCreate can restore it through
        // setMemberId when the fragment is recreated.
        MessageBoardFragment fragment = new MessageBoardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, member_id);
        fragment.setArguments(args);
        return fragment;
    }

    public MessageBoardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment built with the no-arg constructor instead of newInstance has no arguments, so
        // the member id is left unset.
        if (getArguments() != null) {
            setMemberId(getArguments().getString(ARG_MEMBER_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message_board, container, false);

        initExpListView(view);

        return view;
    }

    private void initExpListView(View view) {
        mExpListView = (ExpandableListView) view.findViewById(R.id.exp_list_view);
        // The adapter receives the field's current list object, which is why later reloads must
        // mutate that list rather than replace it.
        mMessageListAdapter = new MessageListAdapter(getActivity(), mReplyHeadMessageListItem);
        mMessageListAdapter.setListener(new MessageListAdapter.OnMessageListener() {
            @Override
            public void addPostMessageListener(String message) {
                //Post留言
                if (MemberPrefUtils.isLogin(getActivity()))
                    doInsertCommentTask(message);
            }

            @Override
            public void addReplyMessageListener(String messageId) {
                //快速回覆
                if (MemberPrefUtils.isLogin(getActivity())) {
                    // The id has to be stored before the dialog opens because the dialog's
                    // callback only receives the typed text.
                    mMessageId = messageId;
                    showEditTextDialog(getString(R.string.action_reply), null, getString(R.string.action_ok), getString(R.string.action_cancel));
                }
            }
        });
        mExpListView.setAdapter(mMessageListAdapter);
        mExpListView.setGroupIndicator(null);
        // Opens group 0 as soon as the list is shown.
        mExpListView.expandGroup(0);

        addHeaderForExpListView(mExpListView);
    }


    private void doInsertCommentTask(String message) {
        // The comment is posted against the video id held by the base class, with the fixed type
        // value "v".
        mInsertCommentTask = new InsertCommentTask(getMemberId(), getVideoInfo().getId(), message, "v");
        mInsertCommentTask.execute((Void) null);
    }

    private void doInsertCommentReplyTask(String message) {
        // mMessageId is whatever the last reply callback stored; the OK path does not clear it, so
        // it stays set after the send.
        mInsertCommentReplyTask = new InsertCommentReplyTask(getMemberId(), mMessageId, message);
        mInsertCommentReplyTask.execute((Void) null);
    }

    private void getCommentVideoList() {
        mGetCommentVideoTask = new GetCommentVideoTask(getVideoInfo().getId());
        mGetCommentVideoTask.execute((Void) null);
    }

    /**
     * Only a list set before onCreateView reaches the adapter, because initExpListView hands the
     * adapter the field's reference at that point.
     */
    public void setReplyHeadMessageListItem(List<ReplyHeadMessageListItem> replyHeadMessageListItem) {
        mReplyHeadMessageListItem = replyHeadMessageListItem;
    }

    public void showEditTextDialog(String title, String message, String positiveText, String negativeText) {
        // The text field is created in code and used as the dialog's whole custom view.
        final EditText content = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setView(content)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String message = content.getText().toString();
                        // The text is sent as typed, empty input included, with no check on it.
                        doInsertCommentReplyTask(message);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the id on Cancel means a stale target is not reused by
                        // accident.
                        mMessageId = null;
                    }
                }).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Posts a new top-level comment and, once the server reports "success", reloads the whole
     * comment list.
     */
    public class InsertCommentTask extends AsyncTask<Void, Void, JSONObject> {

        String memberId;
        int videoId;
        String message;
        String type;

        public InsertCommentTask(String memberId, int videoId, String message, String type) {
            this.memberId = memberId;
            this.videoId = videoId;
            this.message = message;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress indicator stays visible until onPostExecute or onCancelled hides it
            // again.
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String url = SQLUtils.URL_INSERT_COMMENT;

            HashMap<String, String> pair = new HashMap<>();
            pair.put("memberId", memberId);
            pair.put("itemId", String.valueOf(videoId));
            pair.put("text", message);
            pair.put("type", type);

            return SQLUtils.makeHttpRequest(url, "POST", pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // The field is cleared before the response is checked, so the task counts as finished
            // even when the response is null or cannot be parsed.
            mInsertCommentTask = null;
            showProgress(false);

            if (jobj != null) {
                try {
                    // getString throws JSONException when "status" is missing, and that case is
                    // only logged.
                    String result = jobj.getString("status");
                    // Any status other than "success" or "fail" falls through with no action.
                    if (TextUtils.equals(result, "success")) {
                        //--留言成功-->重新載入留言列表
                        getCommentVideoList();
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mInsertCommentTask = null;
            showProgress(false);
        }
    }

    /**
     * Posts a reply to one comment, identified by the id sent as "mmId", and reloads the list when
     * the server reports success.
     */
    public class InsertCommentReplyTask extends AsyncTask<Void, Void, JSONObject> {

        String memberId;
        String messageId;
        String message;

        public InsertCommentReplyTask(String memberId, String messageId, String message) {
            this.memberId = memberId;
            this.messageId = messageId;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String url = SQLUtils.URL_INSERT_COMMENT_REPLY;

            HashMap<String, String> pair = new HashMap<>();
            pair.put("memberId", memberId);
            pair.put("mmId", messageId);
            pair.put("text", message);

            return SQLUtils.makeHttpRequest(url, "POST", pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // The field is reset before anything else, so a null or unreadable response still
            // releases the task.
            mInsertCommentReplyTask = null;
            showProgress(false);

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    // A successful reply reloads all comments, not only the thread that was
                    // replied to.
                    if (TextUtils.equals(result, "success")) {
                        //--留言成功-->重新載入留言列表
                        getCommentVideoList();
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mInsertCommentReplyTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches every comment for a video, each one with its nested replies, and rebuilds the shared
     * list from the JSON. It shows no progress indicator.
     */
    public class GetCommentVideoTask extends AsyncTask<Void, Void, JSONObject> {

        int mVideoId;

        public GetCommentVideoTask(int videoId) {
            mVideoId = videoId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String url = SQLUtils.URL_GET_COMMENT_VIDEO_LIST;

            HashMap<String, String> pair = new HashMap<>();
            // The numeric video id is sent as its decimal string, for example 42 becomes "42".
            pair.put("videoId", String.valueOf(mVideoId));

            return SQLUtils.makeHttpRequest(url, "POST", pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first so that a null or failed response still marks the fetch as done.
            mGetCommentVideoTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");

                        // The list is emptied only once "status" is "success", so a failed fetch
                        // leaves the current comments on screen.
                        mReplyHeadMessageListItem.clear();
                        // An entry with no data always goes first. With 3 comments returned the
                        // list holds 4 groups, and comment i sits at group i + 1.
                        mReplyHeadMessageListItem.add(new ReplyHeadMessageListItem());

                        // Each element must carry every field read below, or getString or
                        // getJSONArray throws. Parsing then stops with the entries added so far
                        // still in the list and no adapter notification.
                        for(int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonData = jArray.getJSONObject(i);

                            ReplyHeadMessageListItem replyHeadMessageListItem = new ReplyHeadMessageListItem(
                                    jsonData.getString("mm_id"), jsonData.getString("mm_memberid"),
                                    jsonData.getString("mm_itemid"), jsonData.getString("mm_type"),
                                    jsonData.getString("mm_feel"), jsonData.getString("mm_text"),
                                    jsonData.getString("mm_replys"), jsonData.getString("created_date"),
                                    jsonData.getString("m_name"), jsonData.getString("m_account")
                            );
                            // Every comment object must include "mm_replydata", even when it is an
                            // empty array.
                            JSONArray jArray2 = jsonData.getJSONArray("mm_replydata");

                            for(int j = 0; j < jArray2.length(); j++) {
                                JSONObject jsonData2 = jArray2.getJSONObject(j);
                                // Replies are added to the group item's own child list in the same
                                // order the server returns them.
                                replyHeadMessageListItem.getReplyMessageListItem().add(new ReplyMessageListItem(
                                                jsonData2.getString("mmi_id"), jsonData2.getString("mmi_memberid"),
                                                jsonData2.getString("mmi_text"), jsonData2.getString("created_date"),
                                                jsonData2.getString("m_name"), jsonData2.getString("m_account")
                                        )
                                );
                            }
                            mReplyHeadMessageListItem.add(replyHeadMessageListItem);
                        }

                        // The adapter is told about the change only after the whole array has
                        // parsed.
                        mMessageListAdapter.notifyDataSetChanged();

                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The list is left untouched when the fetch is cancelled.
            mGetCommentVideoTask = null;
        }
    }
}
