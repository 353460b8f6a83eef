/*
 * Uploads a member's new photo and fetches the member's current photo URL, each through one
 * background task held by the shared instance. A call is ignored while the same kind of task is
 * still running. Each task clears its slot in onPostExecute or onCancelled so that the next call
 * can start. On success both tasks store the returned m_photo URL through MemberPrefUtils and post
 * a RefreshPhotoEvent on the default EventBus. The fetch also loads the URL into the given image
 * view with Picasso.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.sync.RefreshPhotoEvent;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;

public class UserPhotoApi {

    private static final String TAG = UserPhotoApi.class.getSimpleName();
    private static UserPhotoApi instance = null;
    /**
     * Non-null while an upload is in flight; the task resets it when it finishes or is cancelled.
     */
    private UserUpdateMemberPhoto UpdatePhotoTask = null;
    private UserGetMemberPhoto GetMemberPhotoTask = null;

    public static UserPhotoApi getInstance(){
        if(instance == null){
            synchronized (UserPhotoApi.class) {
                if (instance == null) {
                    instance = new UserPhotoApi();
                }
            }
        }
        return instance;
    }

    /**
     * photo is a local file path; a call made during an upload is dropped along with its
     * arguments.
     */
    public void UpdateMemberPhoto(Context context, String memberId, String photo){
        if(UpdatePhotoTask == null){
            UpdatePhotoTask = new UserUpdateMemberPhoto(context, SQLUtils.URL_UPDATEMEMBERPHOTO, memberId, photo);
            UpdatePhotoTask.execute((Void)null);
        }
    }

    /**
     * As with uploads, a call made during a running fetch is dropped, so this call's image view is
     * not filled.
     */
    public void GetMemberPhoto(Context context, String memberId, BezelImageView mImageView){
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("memberId",memberId);

        if(GetMemberPhotoTask == null){
            GetMemberPhotoTask = new UserGetMemberPhoto(context, SQLUtils.URL_GETMEMBERPHOTO, pairs, mImageView);
            GetMemberPhotoTask.execute((Void)null);
        }
    }

    public class UserUpdateMemberPhoto extends AsyncTaskBase{

        private String memberId;
        private String photo;

        public UserUpdateMemberPhoto(Context context, String URL, String memberId, String photo){
            // No request pairs are passed because doInBackground builds its own multipart body.
            super(context, URL, null);
            this.memberId = memberId;
            this.photo = photo;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            JSONObject jObj = null;
            try{
                if(photo != null){
                    File file = new File(photo);
                    mpEntity.addPart("memberId",new StringBody(memberId));
                    mpEntity.addPart("photo", new FileBody(file));
                    jObj = SQLUtils.makeMultipartPost(URL, mpEntity);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return jObj;
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            UpdatePhotoTask = null;
            // The slot is cleared and the progress indicator hidden before parsing, so both happen
            // even for a null or failed reply.
            showProgress(false);

            if (jobj != null) {
                try {
                    if (TextUtils.equals(jobj.getString("status"), "success")) {
                        // The "data" value is read as a string and parsed again into an object
                        // holding m_photo.
                        MemberPrefUtils.setPictureUrl(context, new JSONObject(jobj.getString("data")).getString("m_photo"));
                        EventBus.getDefault().post(new RefreshPhotoEvent(true));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            UpdatePhotoTask = null;
            showProgress(false);
        }

    }

    public class UserGetMemberPhoto extends AsyncTaskBase{

        private BezelImageView mImageView;

        public UserGetMemberPhoto(Context context, String URL, HashMap<String, String> pairs, BezelImageView mImageView){
            super(context, URL, pairs);
            this.mImageView = mImageView;
        }

        @Override
        protected void onPostExecute(final JSONObject jobj) {
            GetMemberPhotoTask = null;
            if (jobj != null) {
                try {
                    String result = jobj.getString("status");
                    if (TextUtils.equals(result, "success")) {
                        JSONObject dataJObj = new JSONObject(jobj.getString("data"));
                        String url = dataJObj.getString("m_photo");
                        MemberPrefUtils.setPictureUrl(context, url);
                        // With a null image view the URL is still saved and the refresh event
                        // still posted.
                        if(mImageView != null)
                            Picasso.with(context).load(url).into(mImageView);
                        EventBus.getDefault().post(new RefreshPhotoEvent(true));
                    } else if (TextUtils.equals(result, "fail")) {
                        jobj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Only the slot is reset; this task shows no progress indicator.
            GetMemberPhotoTask = null;
        }
    }
}
