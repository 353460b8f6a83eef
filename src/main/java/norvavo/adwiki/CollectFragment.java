/*
 * Lists the member's collect folders and lets the member add, rename, delete, share or open them.
 * The list object comes from CollectUtils and is shared by reference with CollectListAdapter; it
 * is refreshed through CollectUtils.getCollectListAndNotify, first in onActivityCreated and again
 * after each successful add, rename or delete. A DataSetObserver switches the empty layout
 * whenever the adapter reports a change. A row's button opens a popup that records the row's
 * position, and each popup action reads it back to pick the folder. Add and delete run as
 * AsyncTasks here; rename is posted on EventBus.
 */
package norvavo.adwiki;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.ActionBarEvent;
import norvavo.adwiki.sync.AsyncTaskEvent;
import norvavo.adwiki.utils.CollectUtils;
import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.widget.AsyncTaskBase;
import norvavo.adwiki.widget.CollectListItem;
import norvavo.adwiki.widget.PopUpWindowCustomized;

public class CollectFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    /**
     * Shared by reference with the adapter (see initListView), so this list is exactly what the
     * rows draw from.
     */
    private ArrayList<CollectListItem> mCollectListItem = CollectUtils.getCollectListFolderItem();
    private CollectListAdapter mCollectListAdapter;
    AddCollectFolderTask mAddCollectFolderTask = null;
    RemoveCollectListTask mRemoveCollectListTask = null;
    RenameCollectFolderTask mRenameCollectFolderTask = null;
    /**
     * Popup entries, label to icon; LinkedHashMap keeps the three labels in insertion order, and
     * each label is also the value ItemClicklistener switches on.
     */
    LinkedHashMap listItemMap = new LinkedHashMap<>();
    private String mMemberId;
    private EventBus mEventBus;
    private LinearLayout mEmptyLayout;

    private CollectUtils mCollectUtils;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Create a instance of popupwindow.
     */
    PopUpWindowCustomized popupWindowCus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; the add task and every list refresh use this id.
        mMemberId = MemberPrefUtils.getMID(getActivity());
        setHasOptionsMenu(true);
        listItemMap.put("刪除", R.drawable.ico_del);
        listItemMap.put("分享", R.drawable.ico_share);
        listItemMap.put("重新命名", R.drawable.ico_edit);
        // Built in onCreate, before onCreateView, so it exists by the time any row button can show
        // it.
        popupWindowCus = new PopUpWindowCustomized(getActivity(), listItemMap, ItemClicklistener);
        mEventBus = EventBus.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect, container, false);
        mEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        initListView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Calls BaseFragment to hide its tab layout, which this list screen does not use.
        super.setTabLayoutViewGONE();
        EventBus.getDefault().post(new ActionBarEvent(getString(R.string.my_list),false, false));
        // Created before the first load; every task's success path relies on it, and tasks start
        // only from user actions after this point.
        mCollectUtils = new CollectUtils(getActivity());
        mCollectUtils.getCollectListAndNotify(mMemberId, mCollectListAdapter);
        CommonUtils.sendTrackScreenNameToGA("我的收藏");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_add_collect, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_collection) {
            showAddCollectionDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initListView(View view){

        ListView mListView = (ListView) view.findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mCollectListAdapter = new CollectListAdapter(getActivity(), mCollectListItem);
        // Each notify on the adapter re-checks whether the empty layout should show.
        mCollectListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setUpEmptyView();
            }
        });
        mListView.setAdapter(mCollectListAdapter);
    }
    private void setUpEmptyView(){
        // Reads the same list object the adapter draws from, so the empty layout and the rows
        // agree.
        if (mCollectListItem.size()> 0){
            mEmptyLayout.setVisibility(View.GONE);
        }else{
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }
    /*
    Dialog Section
     */
    public void showAddCollectionDialog(){
        View dialogview = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_collection, null);
        // setCancelable(false) keeps back presses and outside taps from closing the dialog; only
        // its two buttons do.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_add_collect)
                .setCancelable(false)
                .setView(dialogview)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    // Left empty because the button's click is replaced after show() below.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE){
                            dialog.cancel();
                        }
                    }
                }).show();

        // Replacing the button's own listener takes the tap away from the dialog's default
        // handling, and getButton returns the button only after show(), so this must follow it;
        // the dialog is then closed here by hand.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView folderNameTextView = (TextView) dialog.findViewById(R.id.folder_name);
                // Sends the text as typed, even if empty; a fresh task is made per tap, since an
                // AsyncTask instance can execute only once.
                mAddCollectFolderTask = new AddCollectFolderTask(mMemberId, folderNameTextView.getText().toString());
                mAddCollectFolderTask.execute();
                dialog.dismiss();
            }
        });
    }
    public void showRenameCollectionDialog(String title, String positive, String negative){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_collection, null);
        TextView customTitle = new TextView(getActivity());
        customTitle.setText(title);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setPadding(75,75,75,75);
        customTitle.setTextSize(20);
        // Same layout and button pattern as the add dialog, with title and button labels from the
        // caller.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setCancelable(false)
                .setView(dialogView)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE){
                            dialog.cancel();
                        }
                    }
                }).show();

        // Set after show() for the same reason as in the add dialog, so the tap is handled here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView folderNameTextView = (TextView) dialog.findViewById(R.id.folder_name);

                HashMap<String, String> pairs = new HashMap<String, String>();
                // The folder is the one whose row button last opened the popup, read back when
                // done is tapped.
                pairs.put("folderId",Integer.toString(mCollectListItem.get(popupWindowCus.getListViewPosition()).getFolderId()));
                pairs.put("folderName", folderNameTextView.getText().toString());
                // Posted on EventBus rather than run here; the task is built with the same URL and
                // pairs as the event.
                AsyncTaskEvent event = new AsyncTaskEvent(getActivity(), SQLUtils.URL_RENAME_COLLOCT_FOLDER, pairs, new RenameCollectFolderTask(getActivity(), SQLUtils.URL_RENAME_COLLOCT_FOLDER, pairs ));
                mEventBus.post(event);
                dialog.dismiss();
            }
        });
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host must be MainActivity or the cast below throws ClassCastException; the folder id
        // goes on as a string, e.g. folder 12 becomes "12".
        CollectListItem current = mCollectListItem.get(position);

        int folderId = current.getFolderId();
        String folderName = current.getFolderName();
        int folderStatus = current.getFolderStatus();
        int videoNum = current.getVideoNum();
        String folderShareUrl = current.getShareUrl();
        ((MainActivity) getActivity()).setContentFragment( CollectVideoListFragment.newInstance(
                        1,
                        Integer.toString(folderId),
                        folderName,
                        folderStatus,
                        videoNum,
                        folderShareUrl
                ),
                true );

    }

    /**
     * Creates a new collect folder for the member on the server.
     */
    public class AddCollectFolderTask extends AsyncTask<Void, Void, JSONObject> {
        String folderName;
        /**
         * The task's own copy of the member id, which hides the fragment's field of the same name
         * inside this class.
         */
        String mMemberId;

        public AddCollectFolderTask(String _memberId, String _folderName){
            mMemberId = _memberId;
            folderName = _folderName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread and hidden in both onPostExecute and onCancelled, so the
            // indicator clears however the task ends.
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("memberId", mMemberId);
            pairs.put("folderName", folderName);

            String url_get = SQLUtils.URL_ADD_COLLOCT_FOLDER;
            String method = "POST";
            // Runs off the UI thread; a null result is ignored in onPostExecute apart from hiding
            // the progress.
            return SQLUtils.makeHttpRequest(url_get, method, pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            showProgress(false);
            String Status = null;
            String Message = null;
            // A fragment left meanwhile (the screen turned) has no activity for the reply.
            if(jobj!=null && isAdded()){
                try {
                    Status = jobj.getString("status");
                    // Only the two known statuses act: success refreshes the list, fail shows the
                    // server's message; any other status does nothing, and a missing key throws
                    // JSONException, which is only logged.
                    if (TextUtils.equals(Status , "success")) {
                        mCollectUtils.getCollectListAndNotify(mMemberId, mCollectListAdapter);
                    }else if (TextUtils.equals(Status , "fail")){
                        Message = jobj.getString("message");
                        showAlertDialog(Message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * AsyncTask skips onPostExecute once cancelled, so the progress indicator is hidden here
         * instead.
         */
        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }
    /**
     * Hands its URL and pairs to AsyncTaskBase; this class adds only the progress indicator and
     * the reply handling.
     */
    public class RenameCollectFolderTask extends AsyncTaskBase {
        public RenameCollectFolderTask(Context _context, String _URL, HashMap<String, String> _pair){
            super(_context, _URL, _pair);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
        @Override
        protected void onPostExecute(final JSONObject jobj) {
            showProgress(false);
            String Status = null;
            String Message = null;
            if(jobj!=null && isAdded()){
                try {
                    Status = jobj.getString("status");
                    // On success the dialog shows the status value itself, then the folder list is
                    // requested again.
                    if (TextUtils.equals(Status , "success")) {
                        Message = jobj.getString("status");
                        showAlertDialog(Message, null, getString(R.string.action_ok), null);
                        mCollectUtils.getCollectListAndNotify(mMemberId, mCollectListAdapter);
                    }else if (TextUtils.equals(Status , "fail")){
                        Message = jobj.getString("message");
                        showAlertDialog(Message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * Removes a collect folder on the server.
     */
    public class RemoveCollectListTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Sent as the folderId pair of the delete request.
         */
        String folderId;

        public RemoveCollectListTask(String _folderId){
            folderId = _folderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("folderId", folderId );
            String url_get = SQLUtils.URL_DEL_COLLOCT_FOLDER;
            String method = "POST";
            return SQLUtils.makeHttpRequest(url_get, method, pairs);
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {

            showProgress(false);

            String Status = null;
            String Message = null;
            if(jobj!=null && isAdded()){
                try {
                    Status = jobj.getString("status");
                    // Same handling as the rename reply: success shows the status and refreshes,
                    // fail shows the server's message.
                    if (TextUtils.equals(Status , "success")) {
                        Message = jobj.getString("status");
                        showAlertDialog(Message, null, getString(R.string.action_ok), null);
                        mCollectUtils.getCollectListAndNotify(mMemberId, mCollectListAdapter);
                    }else if (TextUtils.equals(Status , "fail")){
                        Message = jobj.getString("message");
                        showAlertDialog(Message, null, getString(R.string.action_ok), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }


    }

    /*
    itemClick listener
     */
    private AdapterView.OnItemClickListener ItemClicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String value = (String) parent.getItemAtPosition(position);
            // Dismissing leaves the stored row position in popupWindowCus, which each case below
            // reads.
            popupWindowCus.dismiss();
            Log.i("alex", "value = " + value);
            switch (value) {
                case "刪除":
                    // Deletes at once with no confirming dialog; the reply is handled in
                    // RemoveCollectListTask.
                    mRemoveCollectListTask = new RemoveCollectListTask(Integer.toString(mCollectListItem.get(popupWindowCus.getListViewPosition()).getFolderId()));
                    mRemoveCollectListTask.execute();
                    break;
                case "分享":
                    // Shares the chosen folder's share URL as text.
                    CommonUtils.shareTextTo(getActivity(), mCollectListItem.get(popupWindowCus.getListViewPosition()).getShareUrl());
                    break;
                case "重新命名":
                    // The folder is resolved only when the rename dialog's done button is tapped.
                    showRenameCollectionDialog("重新命名", "確定", "取消");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Inner, so it reaches the popup through its fragment's popupWindowCus field.
     */
    public class CollectListAdapter extends BaseAdapter{
        private Context mContext;
        /**
         * Replaced in the constructor by the caller's list, so the adapter holds the fragment's
         * list object.
         */
        private ArrayList<CollectListItem> mCollectListItem = new ArrayList<CollectListItem>();
        private final LayoutInflater mInflater;
        private class ViewHolder{
            public TextView collect_name_textview;
            public TextView collect_video_number;
            public ImageView collect_image_button;
        }
        public CollectListAdapter(Context context, ArrayList<CollectListItem> CollectListItem){
            mContext = context;
            mCollectListItem = CollectListItem;
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return mCollectListItem.size();
        }
        @Override
        public CollectListItem getItem(int position) {
            return mCollectListItem.get(position);
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            final CollectListItem current = mCollectListItem.get(position);
            // No view to reuse: inflate one and cache its child views in a ViewHolder tag, so
            // later reuse skips findViewById.
            if(view == null){
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.list_item_collect, parent, false);
                holder.collect_name_textview = (TextView) view.findViewById(R.id.collect_name_textview);
                holder.collect_video_number = (TextView) view.findViewById(R.id.collect_video_number);
                holder.collect_image_button = (ImageView) view.findViewById(R.id.collect_image_button);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
                holder.collect_name_textview.setText(current.getFolderName());
                holder.collect_video_number.setText(Integer.toString(current.getVideoNum()));
            }

            // Both branches reach here, so every bound row gets its name and count from current,
            // e.g. 3 videos give "共" + "3" + "部影片".
            holder.collect_name_textview.setText(current.getFolderName());
            String videoNumDisplay = "共"+Integer.toString(current.getVideoNum())+"部影片";
            holder.collect_video_number.setText(videoNumDisplay);
            // Rows are recycled, so the position is rewritten on each bind and read from the tag
            // on click rather than kept from an earlier bind.
            holder.collect_image_button.setTag(position);
            holder.collect_image_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.collect_image_button){
                        int position = (int)v.getTag();
                        Log.i("alex", "button click position: "+position);
                        popupWindowCus.setListViewPosition(position);
                        // Shows the popup just below the button, shifted 200 pixels left of its
                        // left edge.
                        popupWindowCus.showAsDropDown(v, -200, 0);
                    }
                }
            });
            return view;
        }

    }

}
