/*
 * Shows an article's message board in an expandable list whose header, with the article details,
 * comes from the base fragment. The adapter reports two user actions through its listener. Posting
 * a comment starts InsertCommentTask directly. Replying stores the target message id and opens a
 * text dialog whose OK button starts InsertCommentReplyTask. Either insert task, on a "success"
 * status, starts GetCommentBlogTask, which rebuilds the shared mReplyHeadMessageListItem list in
 * place and notifies the adapter. Each insert task is kept in a field that stays non-null while it
 * runs, so a second request made meanwhile is dropped.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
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

import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.MessageListAdapter;
import norvavo.adwiki.widget.ReplyHeadMessageListItem;
import norvavo.adwiki.widget.ReplyMessageListItem;

/**
 * setArticleInfo must be called before the view is created, because building the header and both
 * insert tasks read getArticleInfo().
 */
public class ArticleMessageBoardFragment extends BaseArticleDetailFragment implements AdapterView.OnItemClickListener {
    /**
     * Non-null only while a comment insert is pending; onPostExecute and onCancelled set it back
     * to null.
     */
    private InsertCommentTask mInsertCommentTask = null;
    /**
     * Guard for reply inserts, with the same null-while-idle rule as mInsertCommentTask.
     */
    private InsertCommentReplyTask mInsertCommentReplyTask = null;

    private static final String TAG = VideoDetailActivity.class.getSimpleName();
    private static final String ARG_MEMBER_ID = "member_id";
    private ExpandableListView mExpListView;
    private MessageListAdapter mMessageListAdapter;
    /**
     * This instance is handed to the adapter in initExpListView, and GetCommentBlogTask clears and
     * refills it rather than assigning a new list, so the field keeps pointing at the list passed
     * to the adapter.
     */
    private List<ReplyHeadMessageListItem> mReplyHeadMessageListItem = new ArrayList<>();
    /**
     * Id of the message being replied to. addReplyMessageListener sets it, the dialog's Cancel
     * button clears it, and doInsertCommentReplyTask reads it when building the request.
     */
    private String mMessageId;

    /**
     * The member id travels in the arguments Bundle so that onCreate can restore it through
     * setMemberId, including when the system recreates the fragment from its arguments.
     */
    public static ArticleMessageBoardFragment newInstance(String memberId) {
        ArticleMessageBoardFragment fragment = new ArticleMessageBoardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        fragment.setArguments(args);
        return fragment;
    }

    public ArticleMessageBoardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the public constructor is used without newInstance; the member
        // id then stays at whatever was set before.
        if (getArguments() != null) {
            setMemberId(getArguments().getString(ARG_MEMBER_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_message_board, container, false);
        // The list, adapter and header are all built before the view is returned, so the header
        // needs the article info already in place.
        initExpListView(v);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void initExpListView(View v) {
        mExpListView = (ExpandableListView) v.findViewById(R.id.exp_list_view);
        // The adapter receives whichever list mReplyHeadMessageListItem holds at this moment, so
        // setReplyHeadMessageListItem only has an effect if it is called before this point.
        mMessageListAdapter = new MessageListAdapter(getActivity(), mReplyHeadMessageListItem);
        mMessageListAdapter.setListener(new MessageListAdapter.OnMessageListener() {
            @Override
            public void addPostMessageListener(String message) {
                doInsertCommentTask(message);
            }

            @Override
            public void addReplyMessageListener(String messageId) {
                Log.i(TAG, messageId);
                mMessageId = messageId;
                // The dialog has no message text (null), and its OK button sends the typed text as
                // a reply to the id just stored.
                showEditTextDialog(getString(R.string.action_reply), null, getString(R.string.action_ok), getString(R.string.action_cancel));
            }
        });
        mExpListView.setAdapter(mMessageListAdapter);

        // Hide the group indicator and expand the first group
        mExpListView.setGroupIndicator(null);
        mExpListView.expandGroup(0);
        // The header is added after setAdapter. It marks the message-board tab as current and
        // makes only the related-article tab clickable.
        addHeaderForExpListView(mExpListView);
    }

    private void doInsertCommentTask(String message) {
        // A tap while an insert is still running is silently ignored, and the message text is not
        // kept.
        if (mInsertCommentTask == null) {
            mInsertCommentTask = new InsertCommentTask(getMemberId(), getArticleInfo().getId(), message, "b");
            mInsertCommentTask.execute((Void) null);
        }
    }

    /**
     * mMessageId is not cleared after a successful reply, so it keeps the last target until the
     * next reply action or Cancel.
     */
    private void doInsertCommentReplyTask(String message) {
        if (mInsertCommentReplyTask == null) {
            mInsertCommentReplyTask = new InsertCommentReplyTask(getMemberId(), mMessageId, message);
            mInsertCommentReplyTask.execute((Void) null);
        }
    }

    /**
     * Refreshes are not tracked in a field, so overlapping refreshes can run and each one rebuilds
     * the list when it finishes.
     */
    private void getCommentBlogList(String blogId) {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("blogId", blogId);
        new GetCommentBlogTask(getActivity(), SQLUtils.URL_GET_COMMENT_BLOG_LIST, pairs).execute((Void) null);
    }

    public void showEditTextDialog(String title, String message, String positiveButton, String negativeButton) {
        final EditText content = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setMessage(message)
                .setView(content)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent as typed, even when it is empty.
                        doInsertCommentReplyTask(content.getText().toString());
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMessageId = null;
                    }
                })
                .show();
    }

    /**
     * Replaces the list reference only; the adapter built in initExpListView keeps whatever list
     * it was given.
     */
    public void setReplyHeadMessageListItem(List<ReplyHeadMessageListItem> replyHeadMessageListItem) {
        mReplyHeadMessageListItem = replyHeadMessageListItem;
    }

    public class GetCommentBlogTask extends AsyncTaskBase {

        public GetCommentBlogTask(Context context, String url, HashMap<String, String> pair) {
            super(context, url, pair);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // A null response, or a status other than "success", leaves the list and adapter
            // untouched.
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");
                        ReplyHeadMessageListItem replyHeadMessageListItem;
                        JSONArray jArray1;
                        JSONObject jsonData;
                        // The list is cleared before parsing. A JSONException partway through
                        // therefore leaves it partly rebuilt, and notifyDataSetChanged is skipped.
                        mReplyHeadMessageListItem.clear();
                        // Index 0 always holds an entry built with the no-argument constructor, so
                        // the messages from "data" start at index 1.
                        mReplyHeadMessageListItem.add(new ReplyHeadMessageListItem());
                        // For example, two messages where the first has three replies give three
                        // list entries: the index-0 entry, then one per message, and the first
                        // message holds three reply items.
                        for (int i = 0; i < jArray.length(); i++) {
                            jsonData = jArray.getJSONObject(i);
                            replyHeadMessageListItem = new ReplyHeadMessageListItem(jsonData.getString("mm_id"),
                                    jsonData.getString("mm_memberid"),
                                    jsonData.getString("mm_itemid"),
                                    jsonData.getString("mm_type"),
                                    jsonData.getString("mm_feel"),
                                    jsonData.getString("mm_text"),
                                    jsonData.getString("mm_replys"),
                                    jsonData.getString("created_date"),
                                    jsonData.getString("m_name"),
                                    jsonData.getString("m_account"));
                            // jsonData is reused for the replies. This is fine only because every
                            // field of the message was already read into replyHeadMessageListItem
                            // above.
                            jArray1 = jsonData.getJSONArray("mm_replydata");
                            for (int j = 0; j < jArray1.length(); j++) {
                                jsonData = jArray1.getJSONObject(j);
                                replyHeadMessageListItem.getReplyMessageListItem().add(
                                        new ReplyMessageListItem(jsonData.getString("mmi_id"),
                                                jsonData.getString("mmi_memberid"),
                                                jsonData.getString("mmi_text"),
                                                jsonData.getString("created_date"),
                                                jsonData.getString("m_name"),
                                                jsonData.getString("m_account")));
                            }
                            // A message is added only after all of its replies have parsed, so a
                            // bad reply drops the whole message.
                            mReplyHeadMessageListItem.add(replyHeadMessageListItem);
                        }
                        mMessageListAdapter.notifyDataSetChanged();
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts a reply to an existing message and, on success, reloads the whole board rather than
     * inserting the reply locally.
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
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("memberId", memberId);
            hashmap.put("mmId", messageId);
            hashmap.put("text", message);
            // The request is a POST with the keys memberId, mmId (the target message) and text.
            return SQLUtils.makeHttpRequest(SQLUtils.URL_INSERT_COMMENT_REPLY, "POST", hashmap);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // The guard is cleared first, so another reply can be started whatever the response
            // holds.
            mInsertCommentReplyTask = null;
            showProgress(false);

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        getCommentBlogList(String.valueOf(getArticleInfo().getId()));
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        // On "fail" the server's "message" text is shown in an alert with only an
                        // OK button.
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resetting here too keeps a cancelled task from blocking later replies.
            mInsertCommentReplyTask = null;
            showProgress(false);
        }
    }

    /**
     * Posts a new top-level comment on the article and, on success, reloads the board.
     */
    public class InsertCommentTask extends AsyncTask<Void, Void, JSONObject> {
        String memberId;
        int articleId;
        String message;
        String type;

        public InsertCommentTask(String memberId, int articleId, String message, String type) {
            this.memberId = memberId;
            this.articleId = articleId;
            this.message = message;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("memberId", memberId);
            hashmap.put("itemId", String.valueOf(articleId));
            hashmap.put("text", message);
            hashmap.put("type", type);
            // The request is a POST with memberId, itemId (the article id as a decimal string),
            // text and type.
            return SQLUtils.makeHttpRequest(SQLUtils.URL_INSERT_COMMENT, "POST", hashmap);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            // The guard is cleared before reading the response, so a JSONException below cannot
            // leave it set.
            mInsertCommentTask = null;
            showProgress(false);

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        getCommentBlogList(String.valueOf(getArticleInfo().getId()));
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                        showAlertDialog(message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also releases the guard and hides the progress indicator.
            mInsertCommentTask = null;
            showProgress(false);
        }
    }
}
