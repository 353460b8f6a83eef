package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's missions: getNewestTask (memberId), getTaskInfo (taskId, memberId)
 * and insertTaskAnswer (taskId, memberId, answer).
 *
 * Seed "tasks": {t_id, t_subject, t_desc, t_url, t_point (earned on finishing), created_date,
 * t_questions: [{tq_id, tq_text, tq_note, tq_type (1 single choice, 2 multiple choice, 3 text),
 * t_item: [{ti_id, ti_text}]}]}, ti_id unique across all questions. "taskAnswers": {t_id, m_id,
 * answers: [{questionId, answer}], created_date}, one per member and task. task_play is "yes"
 * once the member has answered the task. taskList holds the other tasks the member has not
 * answered yet, newest first. An answer is a JSON array of {questionId, answer}: a choice answer
 * is the chosen ti_ids joined by "," (exactly one for a single choice), a text answer the text;
 * every question needs one. Finishing a task adds its t_point to the member's points (BonusApi).
 */
public class TaskApi {

    static void register() {
        StubServer.on("getNewestTask", req -> {
            if (req.memberId().equals("0")) {
                return StubServer.fail("請先登入會員");
            }
            List<JSONObject> tasks = newestFirst();
            if (tasks.isEmpty()) {
                return StubServer.fail("目前沒有任務");
            }
            return StubServer.ok(info(tasks.get(0), req.memberId()));
        });

        StubServer.on("getTaskInfo", req -> {
            JSONObject task = StubServer.store.find("tasks", "t_id", req.str("taskId", ""));
            if (task == null) {
                return StubServer.fail("查無此任務");
            }
            return StubServer.ok(info(task, req.memberId()));
        });

        StubServer.on("insertTaskAnswer", req -> {
            String memberId = req.memberId();
            if (StubServer.store.find("members", "m_id", memberId) == null) {
                return StubServer.fail("請先登入會員");
            }
            JSONObject task = StubServer.store.find("tasks", "t_id", req.str("taskId", ""));
            if (task == null) {
                return StubServer.fail("查無此任務");
            }
            if (answered(task, memberId)) {
                return StubServer.fail("您已完成此任務");
            }
            JSONArray sent = new JSONArray(req.str("answer", "[]"));
            Map<String, String> answers = new HashMap<>();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject a = sent.getJSONObject(i);
                answers.put(a.optString("questionId"), a.optString("answer").trim());
            }
            JSONArray questions = task.getJSONArray("t_questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                String answer = answers.get(q.optString("tq_id"));
                if (answer == null || answer.isEmpty()) {
                    return StubServer.fail("請回答第 " + (i + 1) + " 題");
                }
                if (q.optInt("tq_type") != 3 && !validChoice(q, answer)) {
                    return StubServer.fail("第 " + (i + 1) + " 題的答案不正確");
                }
            }
            StubServer.store.array("taskAnswers").put(new JSONObject().put("t_id", task.getInt("t_id"))
                    .put("m_id", Integer.parseInt(memberId)).put("answers", sent)
                    .put("created_date", VideoApi.TIME.format(new Date())));
            BonusApi.addPoints(memberId, "完成任務：" + task.optString("t_subject"), task.optInt("t_point"));
            return StubServer.ok(new JSONObject().put("m_points", String.valueOf(BonusApi.points(memberId))),
                    "完成任務，獲得 " + task.optInt("t_point") + " 點");
        });
    }

    static JSONObject info(JSONObject task, String memberId) throws Exception {
        JSONArray others = new JSONArray();
        for (JSONObject t : newestFirst()) {
            if (t.getInt("t_id") != task.getInt("t_id") && !answered(t, memberId)) {
                others.put(new JSONObject().put("t_id", t.getInt("t_id")).put("t_subject", t.optString("t_subject")));
            }
        }
        return new JSONObject()
                .put("t_id", task.optString("t_id"))
                .put("task_play", answered(task, memberId) ? "yes" : "no")
                .put("t_subject", task.optString("t_subject"))
                .put("t_desc", task.optString("t_desc"))
                .put("t_url", task.optString("t_url"))
                .put("t_questions", task.getJSONArray("t_questions"))
                .put("taskList", others);
    }

    static boolean answered(JSONObject task, String memberId) {
        for (JSONObject a : StubServer.store.all("taskAnswers")) {
            if (a.optString("t_id").equals(task.optString("t_id")) && a.optString("m_id").equals(memberId)) {
                return true;
            }
        }
        return false;
    }

    /** Chosen ids, all of the question's items, none twice; exactly one for a single choice. */
    static boolean validChoice(JSONObject q, String answer) {
        String[] ids = answer.split(",");
        if (q.optInt("tq_type") == 1 && ids.length != 1) {
            return false;
        }
        List<String> items = new ArrayList<>();
        JSONArray a = q.optJSONArray("t_item");
        for (int i = 0; a != null && i < a.length(); i++) {
            items.add(a.optJSONObject(i).optString("ti_id"));
        }
        List<String> seen = new ArrayList<>();
        for (String id : ids) {
            if (!items.contains(id.trim()) || seen.contains(id.trim())) {
                return false;
            }
            seen.add(id.trim());
        }
        return true;
    }

    static List<JSONObject> newestFirst() {
        List<JSONObject> list = StubServer.store.all("tasks");
        list.sort((a, b) -> b.optString("created_date").compareTo(a.optString("created_date")));
        return list;
    }
}
