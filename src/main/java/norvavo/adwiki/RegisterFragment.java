/*
 * Shows a member registration form, keeps each answer in a string field and starts a background
 * register task once a captcha check and field validation pass. On view setup it binds the
 * widgets, registers as a TagListApi observer and requests tag types 0 and 1; update() then fills
 * the living and company spinners together with parallel arrays of tag ids. Spinner, radio-group
 * and date callbacks write the chosen values into the fields that attemptRegister() reads. A
 * CommunityInfoEvent from EventBus switches the form to the Facebook/Google path by changing login
 * and hiding the account and password inputs. Both subscriptions are dropped in onDestroyView.
 */
package norvavo.adwiki;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import norvavo.adwiki.sync.CommunityInfoEvent;
import norvavo.adwiki.sync.FragmentEvent;
import norvavo.adwiki.utils.MemberPrefUtils;
import norvavo.adwiki.utils.TransferFieldUtils;
import norvavo.adwiki.widget.LegalDate;
import norvavo.adwiki.widget.Pattern;
import norvavo.adwiki.widget.TagListApi;
import norvavo.adwiki.widget.TagListItem;

public class RegisterFragment extends BaseLoginFragment
        implements Pattern.Observer,View.OnClickListener,
        DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener, BaseFragment.declareByView,BaseLoginFragment.registerElement{
    private static final String TAG = RegisterFragment.class.getSimpleName();
    //member property
    private String account = "";
    /**
     * Registration mode: "1" means a normal account-and-password registration; onEvent replaces it
     * with the event's register reference, and any other value sends attemptRegister() down the
     * Facebook/Google branch.
     */
    private String login = "1";
    private String loginid = "";
    private String pwd = "";
    private String name = "";
    private String email = "";
    private String birthday = "";
    private String mobile = "";
    private String job = "";
    private String city = ""; //> ref : tag
    private String classly = ""; //> ref : tag
    /**
     * The three flags are kept as "0"/"1" strings and passed to the register task as they are;
     * they start at "0" and only the radio-group callbacks change them.
     */
    private String isAcceptEpaper = "0";
    private String ad  = "0" ;
    private String adanalysis = "0";
    private TextView register_birthday ;
    private CheckView register_mCheckView;
    private LinearLayout layout_account,layout_password;
    private EditText EdAccount,EdNickname,EdEmail,EdPassword,EdMobile;
    private EditText register_input_Check;
    private Button register;
    private ImageButton facebook,google;
    private RadioButton accept,not_accept;
    private Spinner SpCompany, SpProfession, SpLiving;
    private RadioGroup RGJudgeAD,RGJudgeEpaper,RGAcceptAnalysis;
    private int Rid;
    //spinner data
    private List<CharSequence> cityList;
    private List<CharSequence> classlyList;
    /**
     * Tag ids parallel to the spinner labels, so position i in a spinner maps to cityId[i] or
     * classlyId[i]; both stay null until the matching update() call.
     */
    private int[] cityId;
    private  int[] classlyId;
    //ad analysis layout
    private LinearLayout register_adlayout;
    /**
     * Seed date for the picker, kept as strings with a one-based month; onDateSet overwrites them
     * so the next dialog opens on the last chosen date.
     */
    private String yyyy = "1984", mm = "01", dd = "01";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // Registered here and unregistered in onDestroyView. Without registering, onEvent would never
        // receive the CommunityInfoEvent.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // All view lookups and listener wiring happen in setSelfDeclareView, so they run only
        // after the base class has handled the created view.
        setSelfDeclareView(view);
    }

    @Override
    public void onDestroyView(){
        EventBus.getDefault().unregister(this);
        TagListApi.getInstance().removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void setSelfDeclareView(View v){
        // The observer is registered before the two requests so that their update() callbacks
        // reach this fragment. It is removed in onDestroyView.
        TagListApi.getInstance().registerObserver(this);
        // Each request is answered through update(TagType); type 0 fills the living spinner and
        // type 1 the company spinner.
        TagListApi.getInstance().get(getContext(),0);
        TagListApi.getInstance().get(getContext(),1);

        register_mCheckView = (CheckView) v.findViewById(R.id.validationCode);
        register_input_Check= (EditText) v.findViewById(R.id.register_input_Check);
        register = (Button) v.findViewById(R.id.register);
        register.setOnClickListener(this);

        facebook = (ImageButton) v.findViewById(R.id.register_fb);
        facebook.setOnClickListener(this);
        google = (ImageButton) v.findViewById(R.id.register_gmail);
        facebook.setOnClickListener(this);
        google.setOnClickListener(this);

        EdAccount = (EditText) v.findViewById(R.id.star_account);
        EdNickname = (EditText) v.findViewById(R.id.nickname);
        EdEmail = (EditText) v.findViewById(R.id.star_email);
        EdPassword = (EditText) v.findViewById(R.id.star_password);
        EdMobile = (EditText) v.findViewById(R.id.mobile);
        register_birthday = (TextView) v.findViewById(R.id.register_birthday);
        register_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePickerDialog expects a zero-based month, so the stored one-based month is
                // lowered by one; with the default "01" the dialog opens in January 1984.
                new DatePickerDialog(getContext(), DatePickerDialog.THEME_HOLO_LIGHT,
                        RegisterFragment.this, Integer.parseInt(yyyy),
                        Integer.parseInt(mm) - 1, Integer.parseInt(dd)).show();
            }
        });
        SpLiving=(Spinner)v.findViewById(R.id.spinner_living);
        SpLiving.setOnItemSelectedListener(this);
        SpCompany=(Spinner)v.findViewById(R.id.spinner_company);
        SpProfession=(Spinner)v.findViewById(R.id.spinner_profession);
        ArrayAdapter<CharSequence> professionAdapter = ArrayAdapter.createFromResource
                (getActivity(), R.array.profession_types, android.R.layout.simple_spinner_dropdown_item);
        professionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpProfession.setAdapter(professionAdapter); ///> ref job

        //accept epaper & analysis
        RGJudgeEpaper=(RadioGroup)v.findViewById(R.id.judgemet_epaper);
        RGJudgeEpaper.setOnCheckedChangeListener(this);
        RGJudgeAD=(RadioGroup)v.findViewById(R.id.judgemet_ad);
        RGJudgeAD.setOnCheckedChangeListener(this);
        RGAcceptAnalysis=(RadioGroup)v.findViewById(R.id.accepted_analysis);
        RGAcceptAnalysis.setOnCheckedChangeListener(this);
        accept=(RadioButton)v.findViewById(R.id.accepted);
        not_accept=(RadioButton)v.findViewById(R.id.not_accepted);
        //ad layout
        register_adlayout = (LinearLayout) v.findViewById(R.id.register_adlayout);
        // The ad block stays hidden until the is_ad radio button is checked in onCheckedChanged.
        register_adlayout.setVisibility(View.GONE);
        //layout&password
        layout_account = (LinearLayout)v.findViewById(R.id.layout_account);
        // Account and password are shown for normal registration; onEvent hides them for the
        // Facebook/Google path.
        layout_account.setVisibility(View.VISIBLE);
        layout_password = (LinearLayout)v.findViewById(R.id.layout_password);
        layout_password.setVisibility(View.VISIBLE);
    }

    @Override
    public void update(int TagType) {
        List<CharSequence> TagNamecharSequences = new ArrayList<>();
        //--- tag's data list
        ArrayList<TagListItem> list =
                TagListApi.getInstance().getDataList(TagType);
        int[] TagId = new int[list.size()];
        for(int i = 0; i < list.size(); i++) {
            TagId[i] = list.get(i).getTagId();
            TagNamecharSequences.add(new String(list.get(i).getTagName()));
        }
        //--- create spinner adapter
        ArrayAdapter<CharSequence> mArrayAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                TagNamecharSequences);
        mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        switch (TagType) {
            case 0:
                // The id array and the adapter are replaced together, which keeps onItemSelected's
                // position lookup in step with what the spinner shows.
                cityId = TagId;
                cityList = TagNamecharSequences;
                SpLiving.setAdapter(mArrayAdapter);
                break;
            case 1:
                classlyId = TagId;
                classlyList = TagNamecharSequences;
                SpCompany.setAdapter(mArrayAdapter);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked id is kept so the same value can go into the FragmentEvent, letting its
        // receiver tell the Facebook button from the Google one.
        Rid=v.getId();
        switch (Rid){
            case R.id.register:
                // Registration is attempted only when the typed text matches the CheckView's code;
                // otherwise a short toast reports the wrong code and nothing else changes.
                if( register_mCheckView.isEquals(register_input_Check.getText().toString())){
                    attemptRegister();
                }else{
                    Toast.makeText(getActivity(), "驗證碼錯誤", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.register_fb:
            case R.id.register_gmail:
                // The "register" preference tag is stored before the event is posted, so it is in
                // place by the time the receiver of the FragmentEvent acts.
                MemberPrefUtils.setPrefTag(getContext(), "register");
                EventBus.getDefault().post(new FragmentEvent(Rid));//跳轉FB或是Gmail登入畫面
                break;
            default:
                break;
        }
    }
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        //  month is zero-based
        birthday=norvavo.adwiki.widget.LegalDate.dateFormatConcat(year, monthOfYear + 1, dayOfMonth);
        String[] date = birthday.split("/");
        yyyy = date[0];
        mm = date[1];
        dd = date[2];
        register_birthday.setText(birthday);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spinner_living:
                // Only the living spinner has this listener from setup; it gets its adapter in
                // update(0) along with cityId, so position indexes an array of the same length.
                city=Integer.toString(cityId[position]);
                break;
            case R.id.spinner_company:
                // The company and profession spinners reach this method only while ad is "1",
                // because their listeners are attached in the is_ad branch and removed in not_ad.
                classly=Integer.toString(classlyId[position]);
                break;
            case R.id.spinner_profession:
                // The profession spinner's labels come from a fixed resource array, so its
                // position is turned into a job string by TransferFieldUtils and not by a tag id.
                job= TransferFieldUtils.getJobString(position);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId){
            case R.id.accept_epaper:
                isAcceptEpaper="1";
                break;
            case R.id.not_accept_epaper:
                isAcceptEpaper="0";
                break;
            // Choosing ad resets job and classly to the first entries. Before update(1) has filled
            // classlyId, classly stays empty until the company spinner's listener sets it. Checking
            // not_accept fires this listener again as not_accepted, which sets adanalysis to "0".
            case R.id.is_ad:
                ad = "1";
                job = TransferFieldUtils.getJobString(0);
                classly = classlyId == null || classlyId.length == 0 ? "" : Integer.toString(classlyId[0]);
                accept.setChecked(false);
                not_accept.setChecked(true);

                // Both spinners are moved to their first entry before their listeners are
                // attached; if a selection callback then arrives, it writes the same first-entry
                // values already placed in job and classly.
                SpCompany.setSelection(0);
                SpProfession.setSelection(0);
                SpCompany.setOnItemSelectedListener(this);
                SpProfession.setOnItemSelectedListener(this);
                register_adlayout.setVisibility(View.VISIBLE);
                Log.i("shinhua", "ad: "+ad+" job: "+job+" classly: "+classly+ " adanalysis: " + adanalysis);
                break;
            case R.id.not_ad:
                // Leaving the ad option clears job, classly and adanalysis, so a later
                // registration sends empty ad details and a "0" analysis flag.
                ad= "0";
                job = "";
                classly = "";
                adanalysis = "0";
                // Detaching the listeners stops later spinner changes from writing new values into
                // the job and classly fields that were just cleared.
                SpCompany.setOnItemSelectedListener(null);
                SpProfession.setOnItemSelectedListener(null);
                register_adlayout.setVisibility(View.GONE);
                Log.i("shinhua", "ad: "+ad+" job: "+job+" classly: "+classly+ " adanalysis: " + adanalysis+"-----isEmpty "+adanalysis.isEmpty());
                break;
            case R.id.accepted:
                adanalysis = "1";
                break;
            case R.id.not_accepted:
                adanalysis = "0";
                break;
            default:
                break;
        }
    }

    @Override
    public void attemptRegister() {
        // While a register task of either path exists, further taps do nothing, so only one such
        // task is started.
        if (mUserRegisterTask != null || mUserFbGoogleRegisterTask != null) {
            return;
        }
        // Store values at the time of the register attempt.
        account = EdAccount.getText().toString();
        pwd = EdPassword.getText().toString();
        name = EdNickname.getText().toString();
        email = EdEmail.getText().toString();
        mobile = EdMobile.getText().toString();

        boolean cancel = false;
        View focusView = null;
        // Account and password are required for a normal registration.
        if (TextUtils.isEmpty(account)&&login.equals("1")) {
            focusView = EdAccount;
            cancel = true;
        }else if (TextUtils.isEmpty(pwd)&&login.equals("1")) {
            EdPassword.setError(getString(R.string.error_empty_password));
            focusView = EdPassword;
            cancel = true;
        }// Check for a valid email address.
        else if (TextUtils.isEmpty(email) || !isEmailValid(email)) {
            EdEmail.setError(getString(R.string.error_email));
            focusView = EdEmail;
            cancel = true;
        }//mobile check
        else if (!TextUtils.isEmpty(mobile) && !isMobileNumberValid(mobile)) {
            EdMobile.setError(getString(R.string.error_phone));
            focusView = EdMobile;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt to register and focus the first invalid field.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the register attempt.
            if(login.equals("1")){
                //和一般會員註冊是需要填account 跟password
                mUserRegisterTask = new UserRegisterTask(account,pwd,name,email,birthday,mobile,job,city,
                        classly,isAcceptEpaper,ad,adanalysis);
                // Once assigned, this task (or the social one below) keeps the guard at the top of
                // the method returning early.
                mUserRegisterTask.execute((Void) null);
            }else{
                //FB和Google登入的註冊方式
                mUserFbGoogleRegisterTask = new UserFbGoogleRegisterTask(login,loginid,name,email,birthday,mobile,job,city,
                        classly,isAcceptEpaper,ad,adanalysis);
                mUserFbGoogleRegisterTask.execute((Void) null);
            }
            // The keyboard is hidden only after a task has started; on a validation failure it
            // stays so the focused field can be edited.
            hideKeyboard();
        }
    }

    /**
     * Only the presence of '@' is checked: "a@b" passes, "ab" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isMobileNumberValid(CharSequence number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    private class Wrapper {
        int t_id;
        String t_name;
    }

    /**
     * Called by EventBus after a Facebook or Google sign-in reports its profile. Hiding the
     * account and password blocks matches attemptRegister skipping those checks when login is not
     * "1", and the prefilled name and email can still be edited before registering.
     */
    public void onEvent(CommunityInfoEvent event) {  //CommunityInfo data bus 的callback function
        //fb 或 google 註冊
        layout_account.setVisibility(View.GONE);//account layout
        layout_password.setVisibility(View.GONE);//password layout
        login=event.getRegisterReference();
        loginid=event.getloginid();//取出登入ID
        EdNickname.setText(event.getName());//用戶姓名
        EdEmail.setText(event.getEmail());//用戶信箱
    }
}
