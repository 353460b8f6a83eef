/*
 * Exercises the mission tab on home. start sets the member id, starts the server, builds
 * MainActivity and selects tab 3; after that the mission_content container holds either the fill
 * page or the finished page for a task. fillPage waits until the fill page shows a given subject
 * and its question list reaches a given count. row builds a fresh row view to reach a question's
 * radio group or checkbox list. The last test drives MissionQuestionListAdapter on its own,
 * reusing one row view across positions as a scrolling list does.
 */
package norvavo.adwiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.widget.MissionQuestionListAdapter;
import norvavo.adwiki.widget.TaskItem;
import norvavo.adwiki.widget.TaskQuestion;

/**
 * Home's mission tab: the newest task's questions answered and sent, then the finished page with
 * recommended videos and the other challenges; logged out, the empty page; an answered task opens
 * on its finished page, and answers with a question left out (or its typed text deleted) are
 * refused; a recycled free-text row shows and keeps each question's own answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionTest extends TestSupport {

    /**
     * Set by start; content() reads the mission container from it, so start must run first in each
     * test.
     */
    private MainActivity activity;

    @Test
    public void newestTaskAnsweredThenFinishedPageOpensVideoAndOtherTask() throws Exception {
        // With member 1 the newest task opens on its fill page, not on the finished page.
        start("1");
        // Task 3: single choice, multiple choice, text.
        ListView questions = fillPage("夜市之王", 3);
        // First option of the single-choice question.
        row(questions, 0, R.id.radiogroup).getChildAt(0).performClick();
        ViewGroup boxes = row(questions, 1, R.id.checkbox_item_list_layout);
        // Options 1 and 3 of the multiple-choice question are ticked, so more than one box is
        // checked at once.
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(2).performClick();
        ((EditText) questions.getAdapter().getView(2, null, questions).findViewById(R.id.question_textview)).setText("又香又好笑");
        content().getView().findViewById(R.id.mission_send).performClick();

        // Sending replaces the fill page with the finished page once the server replies.
        TestSupport.waitFor(() -> content() instanceof MissionFragmentFinishedAnswer);
        final ListView videos = (ListView) content().getView().findViewById(R.id.recomment_list_view);
        final ListView others = (ListView) content().getView().findViewById(R.id.listviewmissionothers);
        // Member 1's finished page lists two recommended videos and one other task.
        TestSupport.waitFor(() -> videos.getCount() == 2 && others.getCount() == 1);
        videos.performItemClick(null, 0, 0);
        // The video screen is started for a result, so it is read from the for-result queue rather
        // than with getNextStartedActivity.
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(12, video.getIntExtra("video_id", 0));

        others.performItemClick(null, 0, 0);
        // Tapping the other task opens its fill page, identified by its subject and its single
        // question.
        fillPage("一口就笑了", 1);
    }

    @Test
    public void loggedOutShowsTheEmptyPage() throws Exception {
        // With member id "0" the pager is built but the mission container is absent.
        start("0");
        TestSupport.waitFor(() -> activity.findViewById(R.id.viewpager) != null);
        assertNull(activity.findViewById(R.id.mission_content));
    }

    @Test
    public void answeredTaskOpensFinishedPageAndUnansweredQuestionIsRefused() throws Exception {
        start("2");
        // Member 2 has answered task 3, the newest: its finished page lists tasks 2 and 1.
        TestSupport.waitFor(() -> content() instanceof MissionFragmentFinishedAnswer);
        final ListView others = (ListView) content().getView().findViewById(R.id.listviewmissionothers);
        TestSupport.waitFor(() -> others.getCount() == 2);
        // Position 1 opens the second listed task, whose fill page has two questions.
        others.performItemClick(null, 1, 0);

        ListView questions = fillPage("早餐店的秘密", 2);
        row(questions, 0, R.id.radiogroup).getChildAt(0).performClick();
        // An answer typed and then deleted is no answer.
        EditText box = (EditText) questions.getAdapter().getView(1, null, questions).findViewById(R.id.question_textview);
        box.setText("老闆的笑容");
        // Clearing the text must clear the stored answer too, or the second question would count
        // as answered.
        box.setText("");
        content().getView().findViewById(R.id.mission_send).performClick();
        // The refusal names the question by its 1-based number, 2 here. The appcompat alertTitle
        // id is used because the dialog is an appcompat AlertDialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "請回答第 2 題".equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString()));
        // The fill page stays in place after the refusal.
        assertEquals(MissionFragmentFillAnswer.class, content().getClass());
    }

    @Test
    public void recycledTextRowShowsAndKeepsEachQuestionsOwnAnswer() throws Exception {
        ArrayList<TaskQuestion> list = new ArrayList<TaskQuestion>();
        // In this test the third constructor argument, 3, marks free-text questions. Both
        // questions start with no items and an empty stored text.
        list.add(new TaskQuestion(1, "第一個印象", 3, "", new ArrayList<TaskItem>()));
        list.add(new TaskQuestion(2, "最想分享給誰", 3, "", new ArrayList<TaskItem>()));
        MissionQuestionListAdapter adapter = new MissionQuestionListAdapter(RuntimeEnvironment.getApplication(), list);
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // Passing null builds a new row; the calls below pass it back as convertView.
        View row = adapter.getView(0, null, parent);
        EditText box = (EditText) row.findViewById(R.id.question_textview);
        box.setText("很溫暖");

        // The row scrolled away and reused for the second question.
        adapter.getView(1, row, parent);
        // Bound to question 2, the box must show that question's empty answer, not the text left
        // in it from question 1.
        assertEquals("", box.getText().toString());
        box.setText("媽媽");
        adapter.getView(0, row, parent);
        // Rebinding to question 1 restores its text. Each question's stored text matches what was
        // typed while it was bound, so text typed into a reused box goes only to the question
        // bound at that time.
        assertEquals("很溫暖", box.getText().toString());
        assertEquals("很溫暖", list.get(0).getTextboxText());
        assertEquals("媽媽", list.get(1).getTextboxText());
    }

    private void start(String memberId) {
        TestSupport.startServer();
        // The id is stored before the activity is built, so the first load already sees it.
        MemberPrefUtils.setMID(RuntimeEnvironment.getApplication(), memberId);
        // setup takes the activity through create, start and resume, and makes it visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
    }

    /**
     * Looked up on each call, since the finished page replaces the fill page in the same
     * container.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mission_content);
    }

    /** Waits for the fill page of the task with this subject and its questions. */
    private ListView fillPage(final String subject, final int count) throws Exception {
        TestSupport.waitFor(() -> content() instanceof MissionFragmentFillAnswer
                && ((TextView) content().getView().findViewById(R.id.mission_subject)).getText().toString().equals(subject));
        final ListView questions = (ListView) content().getView().findViewById(R.id.lv_mission_question);
        // Subject first, then count: the question list fills only after the page shows.
        TestSupport.waitFor(() -> questions.getCount() == count);
        return questions;
    }

    private static ViewGroup row(ListView list, int position, int group) {
        // Built fresh with no convertView, so the returned group is not the one on screen.
        View row = list.getAdapter().getView(position, null, list);
        return (ViewGroup) row.findViewById(group);
    }
}
