/*
 * Lets a member edit the profile data stored in MemberPrefUtils and send it to the server.
 * onCreate loads the stored values into string fields and then builds the form from them. Spinner,
 * radio and date callbacks keep those fields current as server codes, while the text boxes are
 * read only when Send is pressed. attemptUpdateMemberInfo validates the form, may start a photo
 * upload, and runs one of two update tasks depending on whether a new password was typed. A
 * successful update starts GetMemberInfoTask, which saves the server's copy of the member to
 * preferences and closes the activity with RESULT_OK, while city and company tag lists arrive
 * separately through update().
 */
package norvavo.adwiki;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import norvavo.adwiki.utils.CommonUtils;
import norvavo.adwiki.utils.FileUtils;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.SQLUtils;
import norvavo.adwiki.utils.TransferFieldUtils;
import norvavo.adwiki.widget.BezelImageView;
import norvavo.adwiki.widget.LegalDate;
import norvavo.adwiki.widget.Pattern;
import norvavo.adwiki.widget.TagListApi;
import norvavo.adwiki.widget.TagListItem;
import norvavo.adwiki.widget.UserPhotoApi;

/**
 * The activity is its own listener for clicks, spinner selections, radio groups, the date picker
 * and TagListApi, so each callback switches on a view, group or tag id to tell its sources apart.
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener, Pattern.Observer {
    private static final String TAG = EditProfileActivity.class.getSimpleName();

    /**
     * mUpdateTask and mUserUpdateAllMemberProfile are non-null only while their request runs;
     * attemptUpdateMemberInfo checks both to refuse a second submission.
     */
    private UserUpdateMemberProfile mUpdateTask = null;
    /**
     * Set when a successful update starts the refresh of member data, and cleared by that task
     * when it finishes or is cancelled.
     */
    private GetMemberInfoTask mGetMemberInfoTask = null;
    private UserUpdateAllMemberProfile mUserUpdateAllMemberProfile = null;
    /**
     * Photo picked through the chooser; it is uploaded only when a later submission passes
     * validation.
     */
    private Uri mImageUri;
    private FileUtils mFileUtils;

    private BezelImageView mUserPhoto;
    private TextView mUploadPhoto;

    private EditText mEdNickname;
    private EditText mEdEmail;
    private EditText mEdPassword;
    private EditText mEdConfirmPassword;
    private EditText mEdMobile;
    private TextView mEditBirthday;

    private Spinner mSpLiving;
    private Spinner mSpCompany;
    private Spinner mSpProfession;

    private LinearLayout mAdLayout;

    private RadioGroup mRGJudgeEpaper;
    private RadioButton mAcceptEpaper;
    private RadioButton mNotAcceptEpaper;
    private RadioGroup mRGJudgeAD;
    private RadioButton mIsAD;
    private RadioButton mNotAD;
    private RadioGroup mRGAcceptAnalysis;
    private RadioButton mAccepted;
    private RadioButton mNotAccepted;

    private Button mSend;

    /**
     * Form state held as the codes sent to the server rather than as display text; the callbacks
     * and attemptUpdateMemberInfo update these, and each update task copies them when it is built.
     */
    private String memberId = "";
    private String pwd = "";
    private String confirmPwd = "";
    private String name = "";
    private String email = "";
    private String birthday = "";
    private String mobile = "";
    private String job = "";
    private String city = "";
    private String classly = "";
    private String epaper = "";
    private String ad = "";
    private String adanalysis = "";

    /**
     * Each id array runs parallel to its names list: the tag name at index i in a spinner has its
     * server id at index i, so a spinner position maps straight to an id.
     */
    private int[] cityId;
    private int[] classlyId;
    private List<CharSequence> cityList;
    private List<CharSequence> classlyList;

    /**
     * Date parts used to open the date picker; they stay at 1984/01/01 until a stored birthday or
     * a picked date replaces them.
     */
    private String yyyy = "1984";
    private String mm = "01";
    private String dd = "01";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        mFileUtils = new FileUtils(this);
        // getMemberPrefUtils has to run before setSelfDeclareView, because building the view
        // parses job for the profession spinner and uses the birthday parts and radio codes to set
        // the starting state.
        initToolBar();
        getMemberPrefUtils();
        setSelfDeclareView();

        // ga
        CommonUtils.sendTrackScreenNameToGA("編輯會員");
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the TagListApi singleton so a tag list that arrives later does not call
        // update() on this finished activity.
        TagListApi.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only FileUtils.FILE_SELECT_CODE is handled. The result overwrites mImageUri even when it is null,
        // but the shown photo only changes for a non-null URI.
        switch (requestCode) {
            case FileUtils.FILE_SELECT_CODE:
                mImageUri = mFileUtils.onActivityResult(requestCode, resultCode, data);
                if (mImageUri!=null) {
                    Picasso.with(this).load(mImageUri).into(mUserPhoto);
                }
                break;
        }
    }

    // init
    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_profile));
        // The navigation arrow finishes the activity without sending anything, so unsent edits are
        // dropped.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Copies the stored member data into the form fields; pwd is cleared so a password is only
     * sent when the user types one. job must parse as an int, because setSelfDeclareView uses it
     * as the profession spinner position.
     */
    private void getMemberPrefUtils() {
        Context context = getApplicationContext();
        memberId = MemberPrefUtils.getMID(context);
        pwd = "";
        name = MemberPrefUtils.getName(context);
        email = MemberPrefUtils.getEmail(context);
        birthday = MemberPrefUtils.getBirthday(context);
        mobile = MemberPrefUtils.getMobile(context);
        job = TransferFieldUtils.getJobInt(MemberPrefUtils.getJob(context));
        epaper = TransferFieldUtils.getEpaperInt(MemberPrefUtils.getEpaper(context));
        ad = TransferFieldUtils.getAdInt(MemberPrefUtils.getAD(context));
        adanalysis = TransferFieldUtils.getAdanalysisInt(MemberPrefUtils.getADAnalysis(context));

        // The birthday is expected as year/month/day: "1990/07/15" gives yyyy "1990", mm "07" and
        // dd "15". An empty birthday keeps the defaults.
        if(!TextUtils.isEmpty(birthday)) {
            String[] temp = birthday.split("/");
            yyyy = temp[0];
            mm = temp[1];
            dd = temp[2];
        }
    }

    private void setSelfDeclareView() {
        // Spinner for TagList
        TagListApi.getInstance().registerObserver(this);
        TagListApi.getInstance().get(getApplicationContext(), 0);
        TagListApi.getInstance().get(getApplicationContext(), 1);

        // user photo
        mUserPhoto = (BezelImageView) findViewById(R.id.ed_user_photo);

        // A stored picture URL is loaded; without one the bundled default picture is shown.
        String pictureUrl = MemberPrefUtils.getPictureUrl(this);
        if (!TextUtils.isEmpty(pictureUrl)) {
            Picasso.with(this).load(pictureUrl).into(mUserPhoto);
        } else {
            Picasso.with(this).load(R.drawable.profile_pic).into(mUserPhoto);
        }

        mUploadPhoto = (TextView) findViewById(R.id.ed_upload_photo);
        // Opens a chooser limited to images; the chosen item comes back through onActivityResult.
        mUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileUtils.showFileChooser("image/*","選取圖片");
            }
        });

        // 基本設定
        mEdNickname = (EditText) findViewById(R.id.nickname);
        mEdEmail = (EditText) findViewById(R.id.email);
        mEdPassword = (EditText) findViewById(R.id.password);
        mEdConfirmPassword = (EditText) findViewById(R.id.confirm_password);
        mEdMobile = (EditText) findViewById(R.id.mobile);

        // Only nickname, email and mobile are filled in; the password boxes start empty.
        CommonUtils.setVerifyText(mEdNickname, name);
        CommonUtils.setVerifyText(mEdEmail, email);
        CommonUtils.setVerifyText(mEdMobile, mobile);

        // birthday picker
        mEditBirthday = (TextView) findViewById(R.id.edit_birthday);
        CommonUtils.setVerifyText(mEditBirthday, birthday);
        mEditBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // DatePickerDialog counts months from 0, so one is taken off here and onDateSet
                // adds it back; mm "07" opens the picker on month index 6.
                new DatePickerDialog(EditProfileActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, EditProfileActivity.this,
                        Integer.parseInt(yyyy),
                        Integer.parseInt(mm) - 1,
                        Integer.parseInt(dd)).show();
            }
        });

        // spinner view
        mSpLiving = (Spinner) findViewById(R.id.spinner_living);
        // The living spinner reports selections for every member; its entries and the ids behind
        // them are set in update().
        mSpLiving.setOnItemSelectedListener(this);
        // 產業類別
        mSpCompany = (Spinner) findViewById(R.id.spinner_company);
        // 職業項目
        mSpProfession = (Spinner) findViewById(R.id.spinner_profession);
        // Profession entries come from a fixed resource array, and the stored job code, parsed as
        // an int, is the position selected.
        ArrayAdapter<CharSequence> adapterProfession = ArrayAdapter.createFromResource(
                EditProfileActivity.this, R.array.profession_types, android.R.layout.simple_spinner_dropdown_item);
        adapterProfession.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpProfession.setAdapter(adapterProfession);
        mSpProfession.setSelection(Integer.parseInt(job));

        // 廣告相關設定
        mAdLayout = (LinearLayout) findViewById(R.id.layout_ad);

        // accept epaper or not
        mAcceptEpaper = (RadioButton)findViewById(R.id.accept_epaper);
        mNotAcceptEpaper = (RadioButton)findViewById(R.id.not_accept_epaper);
        // The starting radio states are set here, before any RadioGroup listener is attached
        // below. That way they do not run onCheckedChanged, whose is_ad branch would reset job and
        // classly.
        if (epaper.equals("1")) {
            mAcceptEpaper.setChecked(true);
        } else {
            mNotAcceptEpaper.setChecked(true);
        }

        // is AD membership or not
        mIsAD = (RadioButton)findViewById(R.id.is_ad);
        mNotAD = (RadioButton)findViewById(R.id.not_ad);
        if (ad.equals("1")) {
            mIsAD.setChecked(true);
            // The ad-related section is only visible while ad is "1", and only then do its spinners
            // change classly and job.
            mAdLayout.setVisibility(View.VISIBLE);
            mSpCompany.setOnItemSelectedListener(this);
            mSpProfession.setOnItemSelectedListener(this);
        } else {
            mNotAD.setChecked(true);
            mAdLayout.setVisibility(View.GONE);
        }

        // accept analysis or not
        mAccepted = (RadioButton)findViewById(R.id.accepted);
        mNotAccepted = (RadioButton)findViewById(R.id.not_accepted);
        Log.i(TAG, adanalysis);
        if (adanalysis.equals("1")) {
            mAccepted.setChecked(true);
        } else {
            mNotAccepted.setChecked(true);
        }

        // RadioGroup
        mRGJudgeEpaper = (RadioGroup) findViewById(R.id.judgemet_epaper);
        mRGJudgeEpaper.setOnCheckedChangeListener(this);
        mRGJudgeAD = (RadioGroup) findViewById(R.id.judgemet_ad);
        mRGJudgeAD.setOnCheckedChangeListener(this);
        mRGAcceptAnalysis = (RadioGroup) findViewById(R.id.accepted_analysis);
        mRGAcceptAnalysis.setOnCheckedChangeListener(this);

        // send
        mSend = (Button) findViewById(R.id.edit_send);
        mSend.setOnClickListener(this);
    }

    /**
     * Called by TagListApi with a tag type once that list is ready. It builds a names list and a
     * parallel id array, hands the names to the matching spinner and selects the entry whose name
     * equals the stored text. For example, names ["A","B"] with ids [7,9] and a stored city "B"
     * select index 1 and set city to "9"; a stored name not in the list gives index -1 and an
     * empty code. Any type other than 0 and 1 builds an adapter that is never used.
     */
    @Override
    public void update(int TagType) {

        //set Spinner
        List<CharSequence> TagNamecharSequences = new ArrayList<>();
        //create an array to store number
        int[] TagId;
        ArrayList<TagListItem> mTagListItem = TagListApi.getInstance().getDataList(TagType);
        TagId = new int[mTagListItem.size()];

        for (int i=0; i<mTagListItem.size(); i++) {
            TagId[i] = mTagListItem.get(i).getTagId();
            TagNamecharSequences.add(new String(mTagListItem.get(i).getTagName()));
        }

        ArrayAdapter<CharSequence> mArrayAdapter = new ArrayAdapter<>(EditProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, TagNamecharSequences);
        mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        switch (TagType) {
            case 0:
                cityId = TagId;
                cityList = TagNamecharSequences;
                mSpLiving.setAdapter(mArrayAdapter);
                int locationIndex = cityList.indexOf(MemberPrefUtils.getCity(this));
                mSpLiving.setSelection(locationIndex);
                city = locationIndex < 0 ? "" : Integer.toString(cityId[locationIndex]);
                break;

            case 1:
                classlyId = TagId;
                classlyList = TagNamecharSequences;
                mSpCompany.setAdapter(mArrayAdapter);
                int classlyIndex = classlyList.indexOf(MemberPrefUtils.getClassly(this));
                mSpCompany.setSelection(classlyIndex);
                classly = classlyIndex < 0 ? "" : Integer.toString(classlyId[classlyIndex]);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_send:
                attemptUpdateMemberInfo();
                break;
        }
    }

    /**
     * Reads the text boxes into the fields, validates them and starts the upload and the update.
     * Birthday, spinner and radio values are not read here; they are already in their fields from
     * the callbacks.
     */
    private void attemptUpdateMemberInfo() {
        // This returns while an update request, with or without a password change, is still
        // pending. Each task clears its own field in its onPostExecute or onCancelled.
        if (mUpdateTask != null || mUserUpdateAllMemberProfile != null) {
            return;
        }

        // Store values at the time of the update attempt.
        name = mEdNickname.getText().toString();
        email = mEdEmail.getText().toString();
        pwd = mEdPassword.getText().toString();
        confirmPwd = mEdConfirmPassword.getText().toString();
        mobile = mEdMobile.getText().toString();

        // cancel marks a failed check and focusView the field to focus; every later check is
        // skipped once cancel is set, so only the first problem is reported.
        boolean cancel = false;
        boolean updatePwd = false;
        View focusView = null;

        // Check the password pair, then the email address and mobile number.
        if (TextUtils.isEmpty(pwd) && TextUtils.isEmpty(confirmPwd)) {
            updatePwd = false;
        } else {
            if (confirmPwd.equals(pwd)) {
                updatePwd = true;
            } else {
                showAlertDialog("", getString(R.string.error_pwd), "OK", null);
                cancel = true;
                focusView = mEdConfirmPassword;
            }
        }
        // Email is required and must contain "@"; mobile may be left empty but, when given, must
        // match the platform phone pattern.
        if (!cancel && (TextUtils.isEmpty(email) || !isEmailValid(email))) {
            mEdEmail.setError(getString(R.string.error_email));
            focusView = mEdEmail;
            cancel = true;
        } else if (!cancel && !TextUtils.isEmpty(mobile) && !isMobileNumberValid(mobile)) {
            mEdMobile.setError(getString(R.string.error_phone));
            focusView = mEdMobile;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt update and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // If user picked a photo, upload it
            if(mImageUri != null) {
                // The photo upload goes through UserPhotoApi on its own; its outcome does not
                // change which profile task runs below.
                String sourceImagePath = FileUtils.getFileFromUri(this, mImageUri);
                UserPhotoApi.getInstance().UpdateMemberPhoto(this, memberId, sourceImagePath);
            }

            // A typed password selects the task that also sends pwd; both tasks post to the same
            // update URL.
            if(updatePwd) {
                mUserUpdateAllMemberProfile = new UserUpdateAllMemberProfile(
                        memberId, pwd, name, email, birthday,
                        mobile, job, city, classly, epaper, ad, adanalysis);
                mUserUpdateAllMemberProfile.execute((Void) null);
            } else if (!updatePwd) {
                mUpdateTask = new UserUpdateMemberProfile(
                        memberId, name, email, birthday,
                        mobile, job, city, classly, epaper, ad, adanalysis);
                mUpdateTask.execute((Void) null);

            }
        }
    }

    // whether the email is valid
    private boolean isEmailValid(String email) {
        // Only the presence of "@" is checked, so "a@b" passes and "ab" fails.
        return email.contains("@");
    }

    private boolean isMobileNumberValid(CharSequence phoneNumber) {
        // matches() needs the whole number to fit Patterns.PHONE, not just a part of it.
        return Patterns.PHONE.matcher(phoneNumber).matches();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the tag id arrays filled in update(). The company and profession
        // spinners only report here while their listeners are attached, for an ad member.
        switch(parent.getId()) {
            case R.id.spinner_living:
                city = Integer.toString(cityId[position]);
                break;
            case R.id.spinner_company:
                classly = Integer.toString(classlyId[position]);
                break;
            case R.id.spinner_profession:
                // The profession position is converted by TransferFieldUtils into the job code
                // sent with the update.
                job = TransferFieldUtils.getJobString(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * One listener serves all three radio groups; the button ids all differ, so the checked id
     * alone tells which group changed.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // check radio button
        switch(checkedId) {
            case R.id.accept_epaper:
                epaper = "1";
                break;
            case R.id.not_accept_epaper:
                epaper = "0";
                break;
            // Choosing ad membership resets job and classly to the first entries and turns
            // analysis off. Before the company tag list has loaded classly stays empty; the
            // company spinner's listener sets it once the list arrives.
            case R.id.is_ad:
                ad = "1";
                // default to the first entries
                job = TransferFieldUtils.getJobString(0);
                classly = classlyId == null || classlyId.length == 0 ? "" : Integer.toString(classlyId[0]);
                // Checking mNotAccepted passes through the analysis group's listener, which sets
                // adanalysis to "0".
                mAccepted.setChecked(false);
                mNotAccepted.setChecked(true);
                mSpCompany.setSelection(0);
                mSpProfession.setSelection(0);
                mSpCompany.setOnItemSelectedListener(this);
                mSpProfession.setOnItemSelectedListener(this);
                mAdLayout.setVisibility(View.VISIBLE);
                break;
            // Leaving ad membership clears job, classly and adanalysis and detaches the spinner
            // listeners, so the hidden spinners cannot change job or classly until is_ad is chosen
            // again.
            case R.id.not_ad:
                ad = "0";
                job = "";
                classly = "";
                adanalysis = "0";
                mSpCompany.setOnItemSelectedListener(null);
                mSpProfession.setOnItemSelectedListener(null);
                mAdLayout.setVisibility(View.GONE);
                break;
            case R.id.accepted:
                adanalysis = "1";
                break;
            case R.id.not_accepted:
                adanalysis = "0";
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear counts from 0, so picking 15 July arrives as 6 and is passed on as 7. The
        // text is split back into parts so the picker reopens on the chosen date.
        birthday = LegalDate.dateFormatConcat(year, monthOfYear + 1, dayOfMonth);
        String[] temp = birthday.split("/");
        yyyy = temp[0];
        mm = temp[1];
        dd = temp[2];

        mEditBirthday.setText(birthday);
    }

    /**
     * Represents an asynchronous update on regular member data
     */
    public class UserUpdateMemberProfile extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Values are copied when the task is built, so edits made while the request runs do not
         * change what is sent.
         */
        private String mid;
        private String name;
        private String email;
        private String birthday;
        private String mobile;
        private String job;
        private String city;
        private String classly;
        private String epaper;
        private String ad;
        private String adanalysis;

        public UserUpdateMemberProfile(String memberId, String name, String email, String birthday, String mobile, String job, String city, String classly, String epaper, String ad, String adanalysis) {
            this.mid = memberId;
            this.name = name;
            this.email = email;
            this.birthday = birthday;
            this.mobile = mobile;
            this.job = job;
            this.city = city;
            this.classly = classly;
            this.epaper = epaper;
            this.ad = ad;
            this.adanalysis = adanalysis;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress stays visible until onPostExecute or onCancelled hides it; the password
            // subclass inherits this step.
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            JSONObject json;

            // building Parameters
            HashMap<String, String> params = new HashMap<>();
            params.put("memberId", mid);
            params.put("name", name);
            params.put("email", email);
            params.put("birthday", birthday);
            params.put("mobile", mobile);
            params.put("job", job);
            params.put("city", city);
            params.put("classly", classly);
            params.put("epaper", epaper);
            params.put("ad", ad);
            params.put("adanalysis", adanalysis);

            for(Object key:params.keySet()) {
                Log.i("jordan", "key: " + key + " " + params.get(key) + "\n");
            }

            // Runs on the background thread; a null response is returned as is and onPostExecute
            // then does nothing beyond hiding progress.
            json = SQLUtils.makeHttpRequest(SQLUtils.URL_UPDATEMEMBERINFO, "POST", params);

            if(json != null) {
                Log.i(TAG, json.toString());
            } else {
                json = null;
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The field is cleared first, so a new submission is allowed whatever the response
            // holds.
            mUpdateTask = null;
            showProgress(false);

            if (json != null) {
                try {

                    // Only "success" and "fail" are acted on; any other status, a null response or
                    // a JSON error leaves the form open with no message.
                    String status = json.getString("status");

                    if (TextUtils.equals(status, "success")) {
                        // if update successful, fetch the latest member data
                        mGetMemberInfoTask = new GetMemberInfoTask(mid);
                        mGetMemberInfoTask.execute((Void) null);

                    } else if (TextUtils.equals(status, "fail")) {
                        showAlertDialog(json.getString("message"), null, getString(R.string.action_ok), null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mUpdateTask = null;
            showProgress(false);
        }
    }

    /**
     * Sends the same update as its parent with pwd added. It keeps the inherited onPreExecute and
     * overrides the rest, so that it clears mUserUpdateAllMemberProfile, the field
     * attemptUpdateMemberInfo checks for this kind of request.
     */
    public class UserUpdateAllMemberProfile extends UserUpdateMemberProfile {

        private String pwd;
        
        public UserUpdateAllMemberProfile(String memberId, String pwd, String name, String email, String birthday, String mobile, String job, String city, String classly, String epaper, String ad, String adanalysis) {
            super(memberId, name, email, birthday, mobile, job, city, classly, epaper, ad, adanalysis);
            this.pwd = pwd;
        }
        
        @Override
        protected JSONObject doInBackground(Void... arg0) {
            JSONObject json;

            // building Parameters
            HashMap<String, String> params = new HashMap<>();
            // The parent's private fields can be read here because both classes are nested in the
            // same outer class.
            params.put("memberId", super.mid);
            params.put("pwd", pwd);
            params.put("name", super.name);
            params.put("email", super.email);
            params.put("birthday", super.birthday);
            params.put("mobile", super.mobile);
            params.put("job", super.job);
            params.put("city", super.city);
            params.put("classly", super.classly);
            params.put("epaper", super.epaper);
            params.put("ad", super.ad);
            params.put("adanalysis", super.adanalysis);

            json = SQLUtils.makeHttpRequest(SQLUtils.URL_UPDATEMEMBERINFO, "POST", params);

            if(json != null) {
                Log.i(TAG, json.toString());
            } else {
                json = null;
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // As in the parent, clearing the field first allows a new submission whatever the
            // response.
            mUserUpdateAllMemberProfile = null;
            showProgress(false);

            if (json != null) {
                try {

                    String status = json.getString("status");

                    if (TextUtils.equals(status, "success")) {
                        // if update successful, fetch the latest member data
                        mGetMemberInfoTask = new GetMemberInfoTask(super.mid);
                        mGetMemberInfoTask.execute((Void) null);

                    } else if (TextUtils.equals(status, "fail")) {
                        showAlertDialog(json.getString("message"), null, getString(R.string.action_ok), null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mUserUpdateAllMemberProfile = null;
            showProgress(false);
        }
    }

    /**
     * Represents an asynchronous get data
     */
    public class GetMemberInfoTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Fetches the member's data from the server after a successful update, saves it to
         * preferences and closes the editor.
         */
        private final String mMemberId;

        GetMemberInfoTask(String memberId) {
            mMemberId = memberId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            JSONObject json;

            // building Parameters
            HashMap<String, String> params = new HashMap<>();
            params.put("memberId", mMemberId);

            // Posts only the member id, to the member-info URL rather than the update URL.
            json = SQLUtils.makeHttpRequest(SQLUtils.URL_GET_MEMEBER_INFO, "POST", params);

            if(json != null) {
                Log.i(TAG, json.toString());
            } else {
                json = null;
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            mGetMemberInfoTask = null;
            showProgress(false);

            if (json != null) {
                try {
                    String status = json.getString("status");
                    if (TextUtils.equals(status, "success")) {

                        // The "data" value is read as text and parsed into its own object.
                        JSONObject data = new JSONObject(json.getString("data"));

                        // save personal info
                        MemberPrefUtils.save( EditProfileActivity.this,
                                data.getString("m_account"),
                                data.getString("m_name"),
                                data.getString("m_email"),
                                data.getString("m_birthday"),
                                data.getString("m_mobile"),
                                data.getString("m_city"),
                                data.getString("m_classly"),
                                data.getString("m_job"),
                                data.getString("m_epaper"),
                                data.getString("m_ad"),
                                data.getString("m_adanalysis")
                        );

                        // The caller gets RESULT_OK only after the fresh data has been saved.
                        setResult(RESULT_OK);
                        finish();

                    } else if (TextUtils.equals(status, "fail")) {
                        showAlertDialog(json.getString("message"), null, getString(R.string.action_ok), null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Hides progress when the fetch is cancelled, so the screen is not left waiting.
            mGetMemberInfoTask = null;
            showProgress(false);
        }
    }
}
