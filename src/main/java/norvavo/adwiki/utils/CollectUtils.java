/*
 * Keeps the member's collection folders in one static list and runs the collect flow on top of it.
 * GetCollectListTask refills that list from the server, then notifies an optional adapter and runs
 * an optional follow-up. showCollectDialog chains a fetch into a folder picker. The picker either
 * adds the video to the chosen folder, or opens a name box whose AddFolderTask creates the folder,
 * fetches the list again and adds the video to the folder it finds.
 */
package norvavo.adwiki.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.R;
import norvavo.adwiki.sync.AsyncTaskEvent;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.CollectAsyncTaskFactory;
import norvavo.adwiki.widget.CollectListItem;

/**
 * The member's collection folders: one shared folder list, refilled in place by every fetch, and
 * the dialog that adds a video to a folder.
 */
public class CollectUtils {
    /**
     * Static and final, so every instance and every static call reads and refills this same list.
     * It is cleared and refilled rather than replaced, so a reference returned by
     * getCollectListFolderItem keeps showing the current folders.
     */
    private static final ArrayList<CollectListItem> mCollectListFolderItem = new ArrayList<>();
    /**
     * Used only by the two instance fetch methods; the static dialog methods take their own
     * context.
     */
    private Context mContext;

    public CollectUtils(Context context) {
        mContext = context;
    }

    /**
     * The shared list itself, so an adapter built on it shows each refill after a notify.
     */
    public static ArrayList<CollectListItem> getCollectListFolderItem() {
        return mCollectListFolderItem;
    }

    /**
     * Returns at once. The adapter is notified only after a successful reply, so until then it
     * shows the previous contents.
     */
    public void getCollectListAndNotify(String memberId, BaseAdapter adapter) {
        new GetCollectListTask(mContext, memberId, adapter, null).execute();
    }

    /**
     * Refreshes the shared list without notifying anything; callers read the list afterwards.
     */
    public void getCollectList(String memberId) {
        new GetCollectListTask(mContext, memberId, null, null).execute();
    }

    /**
     * Fetches the folders, then lets the member pick one, or name a new one, and adds the video
     * to it.
     */
    public static void showCollectDialog(final Context context, final String memberId, final String videoId) {
        // The picker is built in the follow-up so it lists the freshly fetched folders. On a fail
        // or unreadable reply the follow-up never runs and no picker appears.
        new GetCollectListTask(context, memberId, null, new Runnable() {
            @Override
            public void run() {
                showFolderDialog(context, memberId, videoId);
            }
        }).execute();
    }

    private static void showFolderDialog(final Context context, final String memberId, final String videoId) {
        // Captured once so the click handler splits rows the same way the item array was built.
        // For example, three folders give four items: rows 0 to 2 are folders and row 3 makes a
        // new one. With no folders, the only row is the new-folder one.
        final int folderCount = mCollectListFolderItem.size();
        String[] items = new String[folderCount + 1];
        for (int i = 0; i < folderCount; i++) {
            items[i] = mCollectListFolderItem.get(i).getFolderName();
        }
        // The last row makes a new folder.
        items[folderCount] = context.getString(R.string.collect_new_folder);
        new AlertDialog.Builder(context)
                .setTitle(R.string.collect_choose_folder)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows below folderCount map directly to list indexes, because the items
                        // were filled in list order.
                        if (which < folderCount) {
                            addVideoToCollect(context, memberId, mCollectListFolderItem.get(which).getFolderId(), videoId);
                        } else {
                            showNewFolderDialog(context, memberId, videoId);
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private static void showNewFolderDialog(final Context context, final String memberId, final String videoId) {
        final EditText folderName = new EditText(context);
        folderName.setSingleLine();
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_add_collect)
                .setView(folderName)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The box is read only when Done is tapped, so whatever it holds then
                        // becomes the folder name, an empty name included.
                        new AddFolderTask(context, memberId, folderName.getText().toString(), videoId).execute();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Runs through CollectAsyncTaskFactory, whose task alerts the result.
     */
    private static void addVideoToCollect(Context context, String memberId, int folderId, String videoId) {
        // All pairs are strings, so the folder id travels in decimal form; for example, 12 is sent
        // as "12".
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        pairs.put("folderId", Integer.toString(folderId));
        pairs.put("videoId", videoId);
        // Uses the three-argument event, so the task is null and the factory picks which task
        // sends the add.
        CollectAsyncTaskFactory.getInstance().getAsyncTask(new AsyncTaskEvent(context, SQLUtils.URL_ADD_VIDEO_TO_COLLECT, pairs)).execute();
    }

    /**
     * Refills the shared folder list, then notifies the adapter and runs next, when given.
     */
    private static class GetCollectListTask extends AsyncTaskBase {
        /**
         * Null when the caller wants no redraw.
         */
        private BaseAdapter adapter;
        /**
         * The step to take once the list is refilled, used by the dialog flows; null for plain
         * fetches.
         */
        private Runnable next;

        GetCollectListTask(Context context, String memberId, BaseAdapter adapter, Runnable next) {
            // The request body holds only the member id.
            super(context, SQLUtils.URL_GET_COLLOCT, memberPairs(memberId));
            this.adapter = adapter;
            this.next = next;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            if (jobj != null) {
                try {
                    // A reply without a status, or missing any field read below, throws
                    // JSONException, which is only logged.
                    String status = jobj.getString("status");
                    if (TextUtils.equals(status, "success")) {
                        JSONArray jArray = jobj.getJSONArray("data");
                        // Cleared only once the status is success and the data array has been
                        // read, so a fail reply leaves the previous folders in place.
                        mCollectListFolderItem.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonData = jArray.getJSONObject(i);
                            // Every entry must have all six keys. getInt and getString throw on a
                            // missing key, which ends the loop with only the entries read up to
                            // that point.
                            mCollectListFolderItem.add(new CollectListItem(
                                    jsonData.getInt("mf_id"),
                                    jsonData.getString("mf_name"),
                                    jsonData.getInt("mf_status"),
                                    jsonData.getInt("videoNum"),
                                    jsonData.getString("videoPicture"),
                                    jsonData.getString("shareURL")
                            ));
                        }
                        // The adapter is notified before next runs, so it already shows the new
                        // list when a follow-up dialog opens.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (next != null) {
                            next.run();
                        }
                    } else if (TextUtils.equals(status, "fail")) {
                        // Only a "fail" status brings up an alert; any other status value does
                        // nothing.
                        showAlertDialog(status, jobj.getString("message"), "確定", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes the folder, then adds the video to it: the newest folder of that name, after a
     * refetch.
     */
    private static class AddFolderTask extends AsyncTaskBase {
        private String memberId;
        private String folderName;
        private String videoId;

        AddFolderTask(Context context, String memberId, String folderName, String videoId) {
            // Sends the member id and the folder name; the video is added by a later request.
            super(context, SQLUtils.URL_ADD_COLLOCT_FOLDER, folderPairs(memberId, folderName));
            this.memberId = memberId;
            this.folderName = folderName;
            this.videoId = videoId;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            if (jobj != null) {
                try {
                    String status = jobj.getString("status");
                    if (TextUtils.equals(status, "success")) {
                        // No folder id is read from the create reply, so the list is fetched again
                        // and searched by name.
                        new GetCollectListTask(context, memberId, null, new Runnable() {
                            @Override
                            public void run() {
                                // Among folders with the typed name, the highest id wins; for
                                // example, two folders of that name with ids 4 and 9 give 9. If
                                // none matches, folderId stays -1 and nothing is added.
                                int folderId = -1;
                                for (CollectListItem item : mCollectListFolderItem) {
                                    if (TextUtils.equals(item.getFolderName(), folderName) && item.getFolderId() > folderId) {
                                        folderId = item.getFolderId();
                                    }
                                }
                                if (folderId != -1) {
                                    addVideoToCollect(context, memberId, folderId, videoId);
                                }
                            }
                        }).execute();
                    } else if (TextUtils.equals(status, "fail")) {
                        showAlertDialog(status, jobj.getString("message"), "確定", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a new map on each call, so folderPairs can add to it without touching other requests.
     */
    private static HashMap<String, String> memberPairs(String memberId) {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("memberId", memberId);
        return pairs;
    }

    private static HashMap<String, String> folderPairs(String memberId, String folderName) {
        HashMap<String, String> pairs = memberPairs(memberId);
        pairs.put("folderName", folderName);
        return pairs;
    }
}
