/*
 * Shows one unanswered mission and sends the member's answers. onCreate reads the task id from the
 * arguments and the member id from preferences. onCreateView binds the header views and the
 * question list, then GetTaskInfoTask loads the subject, description, URL and questions, with
 * their items, into mTaskQuestionList. The send button builds a JSON answer array from the
 * adapter's questions and posts it with InsertTaskAnswerTask. On "success" the finished-answer
 * page replaces this one in mission_content. Each task field is non-null only while its request is
 * running, which blocks a duplicate request.
 */
package norvavo.adwiki;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.MissionQuestionListAdapter;
import norvavo.adwiki.widget.TaskItem;
import norvavo.adwiki.widget.TaskQuestion;

/**
 * Shows a mission that is not answered yet: its subject, description, link and questions from
 * getTaskInfo. The answers go to insertTaskAnswer, and on success the finished page replaces this
 * one in mission_content.
 */
public class MissionFragmentFillAnswer extends BaseFragment implements View.OnClickListener {

    /**
     * The key under which newInstance stores the task id and onCreate reads it back.
     */
    private static final String ARG_TASK_ID = "task_id";
    private String mTaskId;
    private String mMemberId;
    private GetTaskInfoTask mGetTaskInfoTask = null;
    private InsertTaskAnswerTask mInsertTaskAnswerTask = null;
    private MissionQuestionListAdapter mMissionQuestionListAdapter;
    private ArrayList<TaskQuestion> mTaskQuestionList = new ArrayList<TaskQuestion>();

    private TextView mSubjectView;
    private TextView mDescView;
    private TextView mUrlView;

    /**
     * The id is kept in the arguments Bundle, so it survives when the fragment is recreated.
     */
    public static MissionFragmentFillAnswer newInstance(String taskId) {
        MissionFragmentFillAnswer fragment = new MissionFragmentFillAnswer();
        Bundle args = new Bundle();
        args.putString(ARG_TASK_ID, taskId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty public constructor lets the framework recreate the fragment, and the arguments
     * carry the id.
     */
    public MissionFragmentFillAnswer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTaskId stays null, and null is then what both requests send.
        if (getArguments() != null) {
            mTaskId = getArguments().getString(ARG_TASK_ID);
        }
        // Read once, so both requests use the same member id.
        mMemberId = MemberPrefUtils.getMID(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission_fill_answer, container, false);
        mSubjectView = (TextView) view.findViewById(R.id.mission_subject);
        mDescView = (TextView) view.findViewById(R.id.mission_desc);
        mUrlView = (TextView) view.findViewById(R.id.mission_url);
        ListView questionList = (ListView) view.findViewById(R.id.lv_mission_question);
        // The adapter wraps mTaskQuestionList, which GetTaskInfoTask fills later.
        mMissionQuestionListAdapter = new MissionQuestionListAdapter(getActivity(), mTaskQuestionList);
        questionList.setAdapter(mMissionQuestionListAdapter);
        view.findViewById(R.id.mission_send).setOnClickListener(this);

        // Called after the views are bound, because onPostExecute writes into them.
        getTaskInfo();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the static page index that MissionFragment shares back to 0.
        MissionFragment.mCurrentMissionPage = 0;
    }

    private void getTaskInfo() {
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("taskId", mTaskId);
        pairs.put("memberId", mMemberId);
        // The map is built on every call, but a request already in flight means nothing new
        // starts.
        if (mGetTaskInfoTask == null) {
            mGetTaskInfoTask = new GetTaskInfoTask(getActivity(), SQLUtils.URL_GET_TASK_INFO, pairs);
            mGetTaskInfoTask.execute((Void) null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mission_send:
                insertTaskAnswer();
                break;
        }
    }

    /**
     * Sends every answer in one request: "answer" is a JSON array of {questionId, answer}. A radio
     * or checkbox answer is the chosen item ids joined by ",", a text answer is the typed text.
     */
    private void insertTaskAnswer() {
        JSONArray answers = new JSONArray();
        try {
            // The questions are read back from the adapter, which holds the selection and text
            // state that is sent.
            for (TaskQuestion question : mMissionQuestionListAdapter.getmMissionQuestionListItem()) {
                String answer;
                // Type 3 sends the typed text. Every other type sends the selected item ids.
                if (question.getType() == 3) {
                    answer = question.getTextboxText();
                } else {
                    ArrayList<String> selected = new ArrayList<String>();
                    for (TaskItem item : question.getItem()) {
                        if (item.getIsSelected()) {
                            selected.add(String.valueOf(item.getId()));
                        }
                    }
                    // For example, items 11, 12 and 13 with 11 and 13 selected give "11,13".
                    // Nothing selected gives "".
                    answer = TextUtils.join(",", selected);
                }
                // One entry per question, e.g. {"questionId":5,"answer":"11,13"}.
                answers.put(new JSONObject().put("questionId", question.getId()).put("answer", answer));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("taskId", mTaskId);
        pairs.put("memberId", mMemberId);
        pairs.put("answer", answers.toString());
        // A second tap while sending does nothing.
        if (mInsertTaskAnswerTask == null) {
            mInsertTaskAnswerTask = new InsertTaskAnswerTask(getActivity(), SQLUtils.URL_INSERT_MISSION_ANSWER, pairs);
            mInsertTaskAnswerTask.execute((Void) null);
        }
    }

    /**
     * 獲取任務題目
     */
    public class GetTaskInfoTask extends AsyncTaskBase {

        public GetTaskInfoTask(Context _context, String _URL, HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared first, so getTaskInfo can run again even if parsing throws.
            mGetTaskInfoTask = null;

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");

                    if (TextUtils.equals(result, "success")) {
                        JSONObject data = jobj.getJSONObject("data");
                        mSubjectView.setText(data.getString("t_subject"));
                        mDescView.setText(data.getString("t_desc"));
                        mUrlView.setText(data.getString("t_url"));

                        // Cleared before refilling, so a reload does not duplicate the questions.
                        mTaskQuestionList.clear();
                        JSONArray questions = data.getJSONArray("t_questions");
                        for (int i = 0; i < questions.length(); i++) {
                            JSONObject question = questions.getJSONObject(i);
                            // Each question needs a t_item array, and it may be empty. A missing
                            // one throws and ends parsing.
                            JSONArray items = question.getJSONArray("t_item");
                            ArrayList<TaskItem> taskItems = new ArrayList<TaskItem>();
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject item = items.getJSONObject(j);
                                taskItems.add(new TaskItem(item.getInt("ti_id"), item.getString("ti_text")));
                            }
                            // tq_type decides later how insertTaskAnswer turns this question's
                            // state into an answer.
                            mTaskQuestionList.add(new TaskQuestion(
                                    question.getInt("tq_id"),
                                    question.getString("tq_text"),
                                    question.getInt("tq_type"),
                                    question.getString("tq_note"),
                                    taskItems));
                        }
                        // Reached only when every question parsed. After an error, the adapter is
                        // not told about the partial list.
                        mMissionQuestionListAdapter.notifyDataSetChanged();
                    } else if (TextUtils.equals(result, "fail")) {
                        String message = jobj.getString("message");
                    }
                } catch (JSONException e) {
                    // A missing key is only logged, and the header views keep any text already
                    // set.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets getTaskInfo start a new request.
            mGetTaskInfoTask = null;
        }
    }

    /**
     * 送出任務答案
     */
    public class InsertTaskAnswerTask extends AsyncTaskBase {

        public InsertTaskAnswerTask(Context _context, String _URL, HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
        }

        @Override
        protected void onPreExecute() {
            // Blocks the screen while the answers are sent, and onPostExecute or onCancelled
            // dismisses it.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Cleared before parsing, so sending can be tried again after a failure.
            mInsertTaskAnswerTask = null;
            showProgress(false);

            if (jobj != null) {
                try {
                    String result = jobj.getString("status");

                    if (TextUtils.equals(result, "success")) {
                        // The page is swapped only while the activity is alive and this fragment
                        // is visible. Otherwise the form stays as it is.
                        if (CommonUtils.isActivityAlive(getActivity()) && isVisible()) {
                            // The transaction is not added to the back stack, so back does not
                            // return to the answered form.
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mission_content, MissionFragmentFinishedAnswer.newInstance(mTaskId)).commit();
                        }
                    } else if (TextUtils.equals(result, "fail")) {
                        // On failure the server's message is the alert title, and the form keeps
                        // the member's answers.
                        showAlertDialog(jobj.getString("message"), null, context.getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mInsertTaskAnswerTask = null;
            // Cancellation has to dismiss the progress dialog as well, or the screen stays
            // blocked.
            showProgress(false);
        }
    }
}
