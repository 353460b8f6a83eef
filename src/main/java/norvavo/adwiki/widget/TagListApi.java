/*
 * Fetches tag lists for five tag types (0 to 4), caches each result and tells registered observers
 * which type has just loaded. A caller invokes get with a type. If no request for that type is in
 * flight, a background TagListTask sends the type as "itemid". On a successful reply the task
 * parses the entries, stores them in that type's slot, records the type in GobalTagType and calls
 * notifyObservers. Each observer's update then receives the type and can read the list with
 * getDataList.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import norvavo.adwiki.utils.SQLUtils;

public class TagListApi implements Pattern.Subject {

    private static TagListApi instance = null;
    /**
     * Type of the most recent successful load; it is shared by all tasks and read by
     * notifyObservers.
     */
    private int GobalTagType;
    /**
     * One in-flight task per tag type: a non-null slot means a request for that type is running,
     * and stopMultiTask clears it when the task ends or is cancelled.
     */
    private TagListTask Task0;
    private TagListTask Task1;
    private TagListTask Task2;
    private TagListTask Task3;
    /**
     * Cached results per tag type, filled by saveDataList; each stays null until its first
     * successful reply.
     */
    private ArrayList<TagListItem> list0;
    private ArrayList<TagListItem> list1;
    private ArrayList<TagListItem> list2;
    private ArrayList<TagListItem> list3;
    private ArrayList<TagListItem> list4;
    private TagListTask Task4 = null;

    /**
     * Observers are called in registration order; registering one twice makes it be called twice,
     * and removeObserver drops only the first occurrence.
     */
    private ArrayList<Pattern.Observer> observers = new ArrayList<Pattern.Observer>();

    public static TagListApi getInstance() {
        if (instance == null) {
            synchronized (TagListApi.class) {
                if (instance == null) {
                    instance = new TagListApi();
                }
            }
        }
        return instance;
    }

    @Override
    public void registerObserver(Pattern.Observer o) {
        this.observers.add(o);
    }

    @Override
    public void removeObserver(Pattern.Observer o) {
        int i = this.observers.indexOf(o);
        if (i >= 0) {
            this.observers.remove(i);
        }
    }

    @Override
    public void notifyObservers() {
        for (Pattern.Observer observer : this.observers) {
            observer.update(GobalTagType);
        }
    }

    /**
     * Example: get(ctx, 2) puts "itemid" = "2", and if Task2 is null a new task starts and is kept
     * in Task2. A second get(ctx, 2) before it finishes reuses Task2 and sends nothing. Types
     * outside 0 to 4 start no request.
     */
    public void get(Context context, int itemid) {
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("itemid", String.valueOf(itemid));

        switch (itemid) {
            case 0:
                Task0 = ExecuteChooiseTask(context, Task0, pairs);
                break;
            case 1:
                Task1 = ExecuteChooiseTask(context, Task1, pairs);
                break;
            case 2:
                Task2 = ExecuteChooiseTask(context, Task2, pairs);
                break;
            case 3:
                Task3 = ExecuteChooiseTask(context, Task3, pairs);
                break;
            case 4:
                Task4 = ExecuteChooiseTask(context, Task4, pairs);
                break;
            default:

                break;
        }

    }

    // Starts a new task only when none is running for this tag type; returns the running task
    private TagListTask ExecuteChooiseTask(Context context, TagListTask mTagListTask, HashMap<String, String> pair) {
        if (mTagListTask == null) {
            TagListTask mTagListTask1 = new TagListTask(context, SQLUtils.URL_GETTAGLIST, pair);
            mTagListTask1.execute((Void) null);
            return mTagListTask1;
        }
        return mTagListTask;
    }

    /**
     * Replaces any earlier list for the type; an unknown type is stored in list0.
     */
    private void saveDataList(int TagType, ArrayList<TagListItem> DataList) {
        switch (TagType) {
            case 0:
                list0 = DataList;
                break;
            case 1:
                list1 = DataList;
                break;
            case 2:
                list2 = DataList;
                break;
            case 3:
                list3 = DataList;
                break;
            case 4:
                list4 = DataList;
                break;
            default:
                list0 = DataList;
                break;
        }
    }

    /**
     * Returns the cached list, or null if that type has not loaded yet; an unknown type gets a
     * fresh empty list.
     */
    public ArrayList getDataList(int TagType) {
        ArrayList<TagListItem> list = null;

        switch (TagType) {
            case 0:
                list = list0;
                break;
            case 1:
                list = list1;
                break;
            case 2:
                list = list2;
                break;
            case 3:
                list = list3;
                break;
            case 4:
                list = list4;
                break;
            default:
                list = new ArrayList<TagListItem>();
                break;

        }
        return list;
    }

    private class TagListTask extends AsyncTaskBase {

        private int TagType;

        public TagListTask(Context _context, String _URL, HashMap<String, String> _pair) {
            super(_context, _URL, _pair);
            TagType = Integer.valueOf(_pair.get("itemid"));
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            // Clearing the slot first lets a later get for this type start a new request even when
            // the reply is null, unsuccessful or malformed.
            stopMultiTask(TagType);
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {

                        JSONArray mJsonArray = jobj.getJSONArray("data");

                        ArrayList<TagListItem> mTagListItem = new ArrayList<TagListItem>();

                        // Each element needs an integer t_id and a t_name; a missing key throws
                        // JSONException, which drops the whole list so nothing is stored or
                        // announced.
                        for (int i = 0; i < mJsonArray.length(); i++) {
                            JSONObject jsonData = mJsonArray.getJSONObject(i);

                            int t_id = jsonData.getInt("t_id");
                            String t_name = jsonData.getString("t_name");
                            mTagListItem.add(new TagListItem(t_id, t_name));
                        }
                        // Must be set before notifyObservers, because update receives this shared
                        // field rather than the local type.
                        GobalTagType = TagType;
                        saveDataList(GobalTagType, mTagListItem);
                        notifyObservers();

                    } else if (TextUtils.equals(result, "fail")) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            stopMultiTask(TagType);
            super.onCancelled();
        }

        /**
         * An unknown type clears all five slots.
         */
        public void stopMultiTask(int TagType) {
            switch (TagType) {
                case 0:
                    Task0 = null;
                    break;
                case 1:
                    Task1 = null;
                    break;
                case 2:
                    Task2 = null;
                    break;
                case 3:
                    Task3 = null;
                    break;
                case 4:
                    Task4 = null;
                    break;
                default:
                    Task0 = Task1 = Task2 = Task3 = Task4 = null;
                    break;
            }
        }
    }
}
