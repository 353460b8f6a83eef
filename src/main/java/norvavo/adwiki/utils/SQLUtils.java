/*
 * Holds the backend endpoint addresses and the JSON key names the app uses to talk to its server,
 * plus static helpers that make blocking HTTP calls and turn each reply into a JSONObject. Each
 * URL_ constant is built once, when the class loads, by appending a path to the build-time server
 * address, so pointing the app at another server only needs the build configuration.
 * makeHttpRequest sends form-encoded parameters by POST or GET, makeMultipartPost sends a prebuilt
 * multipart body, and makeFBGraphRequest fetches one Graph API object by id. Each of the three
 * returns null instead of throwing when the read or the JSON parse fails. readStream is the body
 * reader used by the multipart path. These helpers open network connections on the calling thread,
 * so on Android they have to run off the main thread.
 */
package norvavo.adwiki.utils;

import android.util.Log;

import norvavo.adwiki.BuildConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members. Callers use the TAG_ constants both as request parameter names and as
 * keys into replies, so each spelling here must match the server's exactly, including case.
 */
public class SQLUtils {
	/**
	 * Resolves to the simple class name and is used as the log tag for the multipart error
	 * message.
	 */
	private static final String TAG = SQLUtils.class.getSimpleName();
	/**
	 * Comes from the generated BuildConfig. Every URL_ constant below is this prefix plus a path,
	 * so a prefix P gives URL_USER_REGISTER the value P/signUp.
	 */
	private static final String SERVER_URL = BuildConfig.SERVER_URL;
	/**
	 * Used by URLEncoder when building query and form strings. Replies are decoded with the
	 * platform default charset instead, which is UTF-8 on Android.
	 */
	private static final String CHARSET = "UTF-8";

	/**
	 * These are the only two method names makeHttpRequest recognises. It compares with equals, so
	 * callers must pass these exact uppercase strings, not "post" or "Get".
	 */
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_GET = "GET";

	/**
	 * Success and failure result strings; nothing in this file compares anything against them.
	 */
	public static final String RESULT_OK = "success";
	public static final String RESULT_FAILED = "fail";

    // 會員註冊
    public static final String URL_USER_REGISTER = SERVER_URL+"/signUp";
    public static final String URL_USER_REGISTER_FORFBGOOGLE = SERVER_URL+"/signUpForFbGoogle";
	// 會員登入
	public static final String URL_USER_LOGIN = SERVER_URL+"/memberLogin";
	public static final String URL_USER_LOGIN_FORFBGOOGLE = SERVER_URL+"/memberLoginForFbGoogle";

	// forgetPassword
	public final static String URL_FORGETPASSWORD = SERVER_URL+"/forgetPassword";
	
	// 取得最新任務
	public static final String URL_GET_NEWEST_MISSION = SERVER_URL+"/getNewestTask";
	// 取得任務資訊
	public static final String URL_GET_TASK_INFO = SERVER_URL+"/getTaskInfo";
	// insertTaskAnswer
	public final static String URL_INSERT_MISSION_ANSWER = SERVER_URL+"/insertTaskAnswer";
	
	// get about
	public static final String URL_GET_ABOUT = SERVER_URL+"/getAboutAdwiki";

	// get video info
	public final static String URL_GET_VIDEO_INFO = SERVER_URL + "/getVideoInfo";
	// 取得精采評論
	public final static String URL_GET_COMMENT_VIDEO_LIST = SERVER_URL + "/commentVideoList";
	// 更改影片觀看率
	public final static String URL_SET_VIEWS = SERVER_URL + "/setViews";
	// 追蹤/取消追蹤代理商
	public final static String URL_TOOGLE_SUBSCRIBE = SERVER_URL + "/toogleSubscribe";
	// 公開/取消公開影片收藏夾
	public final static String URL_TOGGLE_PUCLIC_COLLECT = SERVER_URL + "/tooglePublicCollect";
	// 取得配套
	public final static String URL_GETPRODUCT = SERVER_URL+"/getProduct";
	// 兌換配套
	public final static String URL_INSERTEXCHANGE = SERVER_URL+"/insertExchange";

	// get article
	public static final String URL_GETARTICLE = SERVER_URL+"/getarticle";
	// get Article Info
	public static final String URL_GETARTICLEINFO = SERVER_URL+"/getArticleInfo";

	// getPrivacy
	public static final String URL_GET_PRIVACY = SERVER_URL+"/getPrivacy";
	// setPrivacyAgree
	public static final String URL_SET_PRIVACY_AGREE = SERVER_URL+"/setPrivacyAgree";

	// getViewingLog
	public static final String URL_GETVIEWLOG = SERVER_URL+"/getViewLog";
	// clearViewLog
	public static final String URL_CLEARVIEWLOG = SERVER_URL+"/clearViewLog";
	// deleteViewLog
	public static final String URL_DELETEVIEWLOG = SERVER_URL+"/deleteViewLog";
	
	// get tag list
	public static final String URL_GETTAGLIST = SERVER_URL+"/getTagList";
	// get video tag
	public static final String URL_GET_VIDEO_TAG = SERVER_URL+"/getVideoTag";
	// get blog tag
	public static final String URL_GET_BLOG_TAG = SERVER_URL+"/getBlogTag";
	// get video
	public final static String URL_GET_VIDEO = SERVER_URL + "/getVideo";
	// get comment_blog list
	public final static String URL_GET_COMMENT_BLOG_LIST = SERVER_URL + "/commentBlogList";
	// get socialList
	public final static String URL_GET_SOCIAL_LIST = SERVER_URL + "/getSocialList";
	// 取得會員資訊
	public final static String URL_GET_MEMEBER_INFO = SERVER_URL + "/getMemberInfo";
	// 取得自訂頻道影片
	public final static String URL_GET_CUSTOM_VIDEO = SERVER_URL + "/getCustomVideo";
	// get recommend videoList
	public static final String URL_GETVIDEORECOMMENDLIST = SERVER_URL+"/getVideoRecommendList";
	// get recommend tagList
	public static final String URL_GETTAGRECOMMENDLIST = SERVER_URL+"/getTagRecommendList";
	// searchData
	public final static String URL_SEARCH_DATA = SERVER_URL + "/searchData";
	public final static String URL_SEARCH_TAG = SERVER_URL + "/searchTag";
	// hotSearch
	public final static String URL_HOT_SEARCH = SERVER_URL + "/hotSearch";
	
	// get pointlist
	public static final String URL_GETPOINTLIST = SERVER_URL+"/getPointList";
	// 取得積數兌換清單
	public static final String URL_GETPOINTEXCHANGELIST = SERVER_URL+"/getPointExchangeList";
	// get pointRules
	public static final String URL_GETPOINTRULES = SERVER_URL+"/getPointRules";
	// setRecommandPoint
	public static final String URL_SET_RECOMMEND_POINT = SERVER_URL+"/setRecommandPoint";

	// get member photo
	public final static String URL_GETMEMBERPHOTO = SERVER_URL + "/getMemberPhoto";
	// update member photo
	public final static String URL_UPDATEMEMBERPHOTO = SERVER_URL + "/updateMemberPhoto";
	// update member info
	public final static String URL_UPDATEMEMBERINFO = SERVER_URL + "/updateMemberInfo";
	
	// 新增收藏夾
	public static final String URL_ADD_COLLOCT_FOLDER = SERVER_URL + "/insertMyCollectList";
	// 刪除收藏夾
	public static final String URL_DEL_COLLOCT_FOLDER = SERVER_URL + "/removeMyCollectList";
	// 修改收藏夾名稱
	public static final String URL_RENAME_COLLOCT_FOLDER = SERVER_URL + "/editMyCollectList";
	// 取得會員收藏夾列表
	public static final String URL_GET_COLLOCT = SERVER_URL + "/getMyCollectList";
	// 加入影片至收藏夾
	public static final String URL_ADD_VIDEO_TO_COLLECT = SERVER_URL + "/addVideoToCollect";
	// 移除影片
	public static final String URL_REMOVE_COLLECT_VIDEO = SERVER_URL + "/removeMyCollectVideo";
	// 取得收藏夾影片
	public static final String URL_GET_COLLOCT_FOLDER_VIDEO = SERVER_URL + "/getMyCollectVideo";

	// getPushStatus
	public static final String URL_GET_PUSH_STATUS = SERVER_URL + "/getPushStatus";
	// 取得排行榜影片列表
	public static final String URL_GET_LEADER_BOARD_VIDEO_LIST = SERVER_URL + "/getLeaderboardVideoList";
	// get related video
	public static final String URL_GET_RELATED_VIDEO = SERVER_URL + "/getRelatedVideo";
	// get related blog
	public static final String URL_GET_RELATED_BLOG = SERVER_URL + "/getRelatedBlog";
	// insertComment
	public final static String URL_INSERT_COMMENT = SERVER_URL+"/insertComment";
	// insertCommentReply
	public final static String URL_INSERT_COMMENT_REPLY = SERVER_URL+"/insertCommentReply";
	// insertReport
	public static final String URL_INSERT_REPORT = SERVER_URL + "/insertReport";
	// getMySubscribeList
	public static final String URL_GET_TRACKING_MEMBER = SERVER_URL + "/getMySubscribeList";
	// setDeviceToken
	public static final String URL_SETDEVICETOKEN = SERVER_URL+"/setDeviceToken";
	// getTopVideo
    public static final String URL_GET_TOP_VIDEO = SERVER_URL + "/getTopVideo";

	// Common Tags
	public static final String TAG_STATUS = "status";
	public static final String TAG_DATA_LENGTH = "data_length";
	public static final String TAG_DATA = "data";
	
	/**
	 * Generic keys that several record types reuse. TAG_CREATED_DATE holds the same created_date
	 * key as TAG_MP_CREATED_DATE and TAG_MEC_CREATED_DATE.
	 */
	public static final String TAG_CODE = "code";
	public static final String TAG_TITLE = "title";
	public static final String TAG_CONTENT = "content";
	public static final String TAG_TEXT = "text";
	public static final String TAG_CREATED_DATE = "created_date";
	public static final String TAG_SCORE = "score";

	// tags for Video
	public static final String TAG_VIDEO_ID = "v_id";
	public static final String TAG_VIDEO_PICTURE = "videoPicture";
	public static final String TAG_VIDEO_SUBJECT = "v_subject";
	public static final String TAG_VIDEO_TYPE = "video_type";
	public static final String TAG_VIDEO_AGENT = "v_agent";
	public static final String TAG_VIDEO_VIDEOID = "video_videoid";
	public static final String TAG_VIDEO_NUM = "videoNum";
	public static final String TAG_VIDEO_BRAND = "v_brand";
	public static final String TAG_VIDEO_CHANNEL = "v_channel";
	public static final String TAG_VIDEO_UPLOAD_AUTHOR = "v_uploadauthor";
	public static final String TAG_VIDEO_UPLOAD_TIME = "v_uploadtime";
	public static final String TAG_VIDEO_INFO = "info";
	public static final String TAG_VIDEO_VIEWS = "v_views";
	public static final String TAG_VIDEO_PLAYINGTIME = "v_playingtime";
	public static final String TAG_VIDEO_SRORE = "v_score";
	public static final String TAG_VIDEO_URL = "v_url";
	public static final String TAG_VIDEO_INTERESTING = "v_interesting";
	public static final String TAG_VIDEO_TOUCHING = "v_touching";
	public static final String TAG_VIDEO_RECOMMEND = "v_recommend";
	public static final String TAG_VIDEO_DESCRIPTION = "v_description";
	public static final String TAG_VIDEO_LOCATION = "v_location";
	public static final String TAG_VIDEO_CASTLIST = "v_castlist";
	public static final String TAG_VIDEO_CLASSIFY = "v_classify";
	public static final String TAG_VIDEO_INDUSTRY = "v_industry";
	public static final String TAG_VIDEO_PRODUCT = "v_product";
	public static final String TAG_VIDEO_ADVERTISER = "v_advertiser";
	public static final String TAG_VIDEO_COMPANY = "v_company";
	public static final String TAG_VIDEO_STAFF = "v_staff";
	public static final String TAG_VIDEO_VERSION = "v_version";
	public static final String TAG_VIDEO_COUNTRY = "v_country";
	public static final String TAG_VIDEO_SITUATION = "v_situation";
	public static final String TAG_VIDEO_ISSUE = "v_issue";
	public static final String TAG_VIDEO_COLLECT = "v_collect";
	public static final String TAG_VIDEO_TARGET = "v_target";
	public static final String TAG_VIDEO_APPEAL = "v_appeal";
	public static final String TAG_VIDEO_BORING = "v_boring";
	public static final String TAG_VIDEO_PRESENTATION = "v_presentation";
	public static final String TAG_VIDEO_MESSAGES = "v_messages";
	public static final String TAG_VIDEO_SERIES = "v_series";
	public static final String TAG_VIDEO_DIRECTOR = "v_director";
	public static final String TAG_VIDEO_TEAM = "team";
	public static final String TAG_VIDEO_PHOTO = "video_photo";
	public static final String TAG_VIDEO_TOPIC = "topic";
	public static final String TAG_VIDEO_MRSCORE = "mr_score";
	/**
	 * "t_id" is also the value of TAG_MISSION_ID and TAG_T_ID, and TAG_VIDEO_ID shares "v_id" with
	 * TAG_V_ID. Each such group reads or writes the same JSON field.
	 */
	public static final String TAG_VIDEO_TAG_ID = "t_id";
	public static final String TAG_VIDEO_TAG_ID2 = "tagId";
	public static final String TAG_VIDEO_TAG_NAME = "t_name";
	public static final String TAG_FB_VIDEO_PICTURE = "picture";
	public static final String TAG_VIEW_STATUS = "view_status";
	
	// tags for member
	public static final String TAG_MEMBER_ID = "memberId";
	/**
	 * Has the same value as TAG_MEMBER_ID and TAG_R_MEMBERID, so any of the three addresses the
	 * memberId field.
	 */
	public static final String TAG_MEMBERID = "memberId";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_PWD = "pwd";
	public static final String TAG_TOKENID = "tokenId";
	public static final String TAG_NAME = "name";
	public static final String TAG_ACCOUNT = "account";
	public static final String TAG_MOBILE = "mobile";
	public static final String TAG_BIRTHDAY = "birthday";
	public static final String TAG_PHOTO = "photo";
	public static final String TAG_AGENT = "agent";
	public static final String TAG_CLASSLY = "classly";
	public static final String TAG_CLASSIFY = "classify";
	public static final String TAG_JOD = "job";
	public static final String TAG_AD = "ad";
	public static final String TAG_INDUSTRY = "industry";
	public static final String TAG_EPAPER = "epaper";
	public static final String TAG_ADANALYSIS = "adanalysis";
	public static final String TAG_CITY = "city";
	public static final String TAG_COUNTRY = "country";
	public static final String TAG_LOGIN = "login";
	public static final String TAG_POINTS = "m_points";
	public static final String TAG_DATETIME = "datetime";

	public static final String TAG_TRACKMEMBER_ID = "mt_trackmemberid";
	public static final String TAG_TRACKMEMBER_ID_2 = "trackmemberId";
	/**
	 * "m_name" is also TAG_M_NAME, so a tracked member's name and a member profile name share one
	 * key.
	 */
	public static final String TAG_TRACKMEMBER_NAME = "m_name";
	public static final String TAG_TRACKMEMBER_TRACKS = "m_tracks";

	public static final String TAG_MC_MEMBERID = "mc_memberid";

	// tags for blog video
	public static final String TAG_BLOGID = "blogId";
	/**
	 * Blog records use a b_ prefix on every field. TAG_BLOGID is the separate camelCase key, not
	 * the same string as b_id.
	 */
	public static final String TAG_B_ID = "b_id";
	public static final String TAG_B_STATUS = "b_status";
	public static final String TAG_B_SUBJECT = "b_subject";
	public static final String TAG_B_AUTHOR = "b_author";
	public static final String TAG_B_RECOMMEND = "b_recommend";
	public static final String TAG_B_SOURCE = "b_source";
	public static final String TAG_B_DATETIME = "b_datetime";
	public static final String TAG_B_PICTURE = "b_picture";
    public static final String TAG_B_CONTENT = "b_content";
	public static final String TAG_B_MESSAGES = "b_messages";
	public static final String TAG_B_VIEWS = "b_views";

	public static final String TAG_POINT = "point";
	public static final String TAG_EXCHANGE_LIST = "exchangeList";

	public static final String TAG_MP_TEXT = "mp_text";
	public static final String TAG_MP_SUBTOTAL = "mp_subtotal";
	public static final String TAG_MP_CREATED_DATE = "created_date";

	/**
	 * Each push setting has two keys: a snake_case one and a camelCase _2 twin. JSONObject lookups
	 * are case- and spelling-sensitive, so the twins are not interchangeable.
	 */
	public static final String TAG_PUSH_LOGIN_STATUS = "login_status";
	public static final String TAG_PUSH_LOGIN_STATUS_2 = "loginStatus";
	public static final String TAG_PUSH_TASK_STATUS = "task_status";
	public static final String TAG_PUSH_TASK_STATUS_2 = "taskStatus";
	public static final String TAG_PUSH_TRACK_STATUS = "track_status";
	public static final String TAG_PUSH_TRACK_STATUS_2 = "trackStatus";

	public static final String TAG_PP_ID = "pp_id";
	public static final String TAG_PP_NAME = "pp_name";
	public static final String TAG_PP_POINT = "pp_point";
	public static final String TAG_MEC_CREATED_DATE = "created_date";

	// tags for Mission
	public static final String TAG_MISSION_ID = "t_id";
	public static final String TAG_MISSION_SUBJECT = "t_subject";
	public static final String TAG_MISSION_DESC = "t_desc";
	public static final String TAG_MISSION_URL = "t_url";
	public static final String TAG_MISSION_QUESTION = "t_questions";
    public static final String TAG_MISSION_TASK_PLAY = "task_play";
	// tags for Mission Question
	public static final String TAG_MISSION_QUESTION_ID = "tq_id";
	public static final String TAG_MISSION_QUESTION_text = "tq_text";
	public static final String TAG_MISSION_QUESTION_note = "tq_note";
	public static final String TAG_MISSION_QUESTION_type = "tq_type";
	public static final String TAG_MISSION_QUESTION_ITEM = "t_item";
	// tags for Mission Question Item
	public static final String TAG_MISSION_QUESTION_ITEM_ID = "ti_id";
	public static final String TAG_MISSION_QUESTION_ITEM_TEXT = "ti_text";
	// tag for Mission Answer
	public static final String TAG_ANSWER = "answer";
	public static final String TAG_QUESTION_ID = "questionId";

	// tag for privacy info
	public static final String TAG_PRIVACY_CONTENT= "privacy_content";
	public static final String TAG_RULES = "rules";

	// tag for push
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_PRODUCTID = "productId";
	public static final String TAG_PROJECTID = "projectId";

	// tag for rule error
	public static final String TAG_TASKSTATUS = "taskStatus";
	/**
	 * TAG_TASKSTATUS, TAG_TRACKSTATUS and TAG_TRACK_STATUS have the same values as
	 * TAG_PUSH_TASK_STATUS_2 and TAG_PUSH_TRACK_STATUS_2.
	 */
	public static final String TAG_TRACKSTATUS = "trackStatus";
	public static final String TAG_TRACK_STATUS = "trackStatus";

	// tag for too much recommand
	public static final String TAG_LOGINSTATUS = "loginStatus";

	// getSocialList
	public static final String TAG_VIDEO_ID2 = "videoId";

	// 取得精采評論
	public final static String TAG_TYPE = "type";

	// insert report
	public final static String TAG_R_TYPE = "type";
	/**
	 * The report keys repeat values used elsewhere: "type" is also TAG_TYPE and TAG_SEARCH_TYPE,
	 * and "email" and "content" are also TAG_EMAIL and TAG_CONTENT.
	 */
	public final static String TAG_R_EMAIL = "email";
	public final static String TAG_R_CONTENT = "content";
	public final static String TAG_R_MEMBERID = "memberId";
	public final static String TAG_R_VIDEOID = "videoId";

	// 新增收藏夾
	public final static String TAG_COLLECT_FOLDERNAME = "folderName";
	/**
	 * Folders have two spellings per field: the camelCase folderName and folderId, and the
	 * mf_-prefixed mf_name and mf_id.
	 */
	public final static String TAG_COLLECT_FOLDER_NAME = "mf_name";
	public final static String TAG_COLLECT_FOLDER_STATUS = "mf_status";
	public final static String TAG_COLLECT_FOLDERID = "folderId";
	public final static String TAG_COLLECT_FOLDER_ID = "mf_id";
	/**
	 * Holds the same videoNum key as TAG_VIDEO_NUM.
	 */
	public final static String TAG_COLLECT_VIDEO_NUM = "videoNum";

	public final static String TAG_ITEM_ID = "itemId";

	public final static String TAG_LOGINID = "loginid";
	public final static String TAG_DEVICEID = "deviceId";
	public final static String TAG_MM_ID = "mmId";
	public final static String TAG_M_NAME = "m_name";
	public final static String TAG_M_EMAIL = "m_email";
	public final static String TAG_M_BIRTHDAY = "m_birthday";
	public final static String TAG_M_MOBILE = "m_mobile";
	public final static String TAG_M_CITY = "m_city";
	public final static String TAG_M_JOB = "m_job";
	public final static String TAG_M_EPAPER = "m_epaper";
	public final static String TAG_M_ADANALYSIS = "m_adanalysis";
	public final static String TAG_M_AD = "m_ad";
	public final static String TAG_M_CLASSLY = "m_classly";
	public final static String TAG_M_ACCOUNT = "m_account";
	public final static String TAG_M_PHOTO = "m_photo";
	public final static String TAG_M_ID = "m_id";
	/**
	 * "itemid" differs from TAG_ITEM_ID's "itemId" only by case, and JSON keys are case-sensitive,
	 * so these are two distinct fields.
	 */
	public final static String TAG_ITEMID = "itemid";

	public final static String TAG_MS_TEXT = "ms_text";
	// 心得
	public final static String TAG_MESSAGE_ID = "mmi_id";
	public final static String TAG_MESSAGE_DATA = "mm_replydata";
	
	public final static String TAG_MESSAGE_TEXT = "mmi_text";
	public final static String TAG_MESSAGE_MEMBER_ID = "mmi_memberid";
	
	
	//代表作
	public final static String TAG_MV_ID = "mv_id";	
	public final static String TAG_HEAD_MESSAGE_ID = "mm_id";
	public final static String TAG_HEAD_MESSAGE_FEEL = "mm_feel";
	public final static String TAG_HEAD_MESSAGE_MEMBER_ID = "mm_memberid";
	public final static String TAG_HEAD_MESSAGE_TYPE = "mm_type";
	public final static String TAG_HEAD_MESSAGE_TEXT = "mm_text";
	public final static String TAG_HEAD_MESSAGE_REPLYS = "mm_replys";
	public final static String TAG_HEAD_MESSAGE_ITEM_ID = "mm_itemid";
	
	public final static String TAG_SEARCH = "search";
	public final static String TAG_PAGE = "page";
	public final static String TAG_SEARCH_TYPE = "type";

	public final static String TAG_SORT = "sort";
	public final static String TAG_DATE = "date"; // leader board date

	// video update
	public final static String TAG_V_STATUS = "v_status";
	public final static String TAG_V_ID = "v_id";
	public final static String TAG_V_SUBJECT = "v_subject";

	// tags
	public final static String TAG_T_ID = "t_id";
	public final static String TAG_T_NAME = "t_name";
	public final static String TAG_T_STATUS = "t_status";
	public final static String TAG_T_VOTES = "t_votes";

	// Shared Url
	public final static String TAG_SHARE_URL = "shareURL";

	// tasks
	public final static String TAG_PP_SERIALNO = "pp_serialno";
	public final static String TAG_PP_COUNT = "pp_count";
	public final static String TAG_TASK_LIST = "taskList";

	public static final String TAG_TASK_ID = "taskId";
	
    /**
     * Sends params to URL, as a form-encoded POST body or as a GET query string, then reads the
     * whole reply and parses it as one JSON object. It returns null when reading or parsing fails,
     * so every caller must null-check the result.
     */
    public static JSONObject makeHttpRequest(String URL, String httpMethod, HashMap<String, String> params) {
    	
        // json stays null unless a body was read, and that null is what skips the parse step at
        // the end.
        String json = null;
        JSONObject jObj = null;
        HttpURLConnection conn = null;
        
        // building URL parameters
        StringBuilder sbParams = new StringBuilder();
        // i counts the pairs written so far, so "&" goes before every pair but the first. For
        // example, {a="x y", b="1"} can become a=x+y&b=1, with the pairs in whatever order the
        // HashMap iterates.
        int i = 0;
        // A null map sends no parameters: the POST body is empty and the GET URL is left
        // unchanged.
        if (params != null) {
	        for (String key : params.keySet()) {
	            try {
	                if (i != 0){
	                    sbParams.append("&");
	                }
	                // Only the value is encoded, with spaces becoming "+". Keys are appended as
	                // given, so they must already be URL-safe, as the TAG_ constants are.
	                sbParams.append(key).append("=").append(URLEncoder.encode(params.get(key), CHARSET));
	            }
	            catch (UnsupportedEncodingException e) {
	            	// Every Java platform is required to support UTF-8, so this handler is not
	            	// expected to run.
	            	e.printStackTrace();
	            }
	            
	            i++;
	        }
        }

	    // Any method string other than the two constants leaves conn unset here.
	    if (httpMethod.equals(HTTP_METHOD_POST)){
	    	try{
	    		// The String parameter named URL shadows nothing at the type level, so in this
	    		// line URL is the java.net type on the left and the request string inside the
	    		// parentheses.
	    		URL url = new URL(URL);

	    		conn = (HttpURLConnection) url.openConnection();

	    		// connection params
	    		conn.setReadTimeout(10000); // milliseconds
	    		// Allows 15 s to connect and 10 s between reads of the reply.
	    		conn.setConnectTimeout(15000);

	    		// connection method
	    		conn.setRequestMethod(httpMethod);
	
	    		// Output has to be enabled before getOutputStream is called. That call also opens
	    		// the connection, so the method and timeouts must be set before it.
	    		conn.setDoOutput(true);
	
	    		// Send post request
	    		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
	    		// writeBytes keeps only the low byte of each char. That is enough here because URL
	    		// encoding leaves only ASCII characters in sbParams.
	    		wr.writeBytes(sbParams.toString());
	    		wr.flush();
	    		wr.close();
	    	}
	    	catch(IOException e){
	    		e.printStackTrace();
	    	}
	    }
	    else if (httpMethod.equals(HTTP_METHOD_GET)){
	    	// request method is GET
	    	
	       if(sbParams.length() != 0){
	    	   // For example, P/getVideo with page=2 becomes P/getVideo?page=2, and with no
	    	   // parameters the "?" is left off. The reassignment changes only the local
	    	   // parameter.
	    	   URL += "?" + sbParams.toString();
	       }
	
	       try {
	    	   URL url = new URL(URL);
	
	    	   conn =  (HttpURLConnection) url.openConnection();
	           // GET sends no body. The request actually goes out when getInputStream is called
	           // below.
	           conn.setDoOutput(false);
	
	           // The GET path sets only the connect timeout, so reads use the connection's default
	           // read timeout.
	           conn.setRequestMethod(HTTP_METHOD_GET);
	           
	           // Receive response as inputStream
	           conn.setConnectTimeout(15000);
	           
	       } catch (IOException e) {
	    	   e.printStackTrace();
	       }
	    }
	    	

        BufferedReader reader;
		try {
			// For POST the body was already sent above, and for GET this call sends the request.
			// Either way it waits for the status, and a status of 400 or more throws IOException,
			// which leaves json null.
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
	    	String line;
	    	
	    	// readLine strips line breaks, so lines are joined with nothing between them. JSON
	    	// treats those breaks as whitespace, so the parsed result is the same.
	    	while ((line = reader.readLine()) != null) {
	    		response.append(line);
	    	}
	    	
	    	reader.close();
	    	json = response.toString();
	    	
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// Runs whether or not the read succeeded, so the connection is released on both paths.
			if (conn != null){
				conn.disconnect();
			}
		}
		
		// Convert to json object
    	if(json != null){
			try {
				// A body that is not a single JSON object, such as an HTML error page or a
				// top-level array, fails here and leaves jObj null.
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
		
    	return jObj;
    }
    
    /**
     * Posts a prebuilt multipart body to strUrl and parses a 200 reply as JSON. Any other status,
     * or any exception along the way, yields null.
     */
    public static JSONObject makeMultipartPost(String strUrl, MultipartEntity multipart){
    	String json = null;
        JSONObject jObj = null;

        try
        {
        	URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
    		// connection params
    		conn.setReadTimeout(10000); // milliseconds
    		conn.setConnectTimeout(15000);

    		// connection method
    		conn.setRequestMethod(HTTP_METHOD_POST);
            // Bypasses caches so the reply to an upload comes from the server and not from a
            // stored response.
            conn.setUseCaches(false);
            conn.setDoOutput(true);
 
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Declares the body size up front from the entity, so the server knows where the
            // multipart body ends.
            conn.addRequestProperty("Content-length", "" + multipart.getContentLength());
            // The entity's Content-Type header carries the multipart boundary. It must be copied
            // exactly, or the server cannot split the body into parts.
            conn.addRequestProperty(multipart.getContentType().getName(), multipart.getContentType().getValue());
 
            OutputStream os = conn.getOutputStream();
            multipart.writeTo(conn.getOutputStream());
            os.close();
            conn.connect();
 
            // Only HTTP 200 is read. A 201, a redirect or an error status leaves json null, and
            // the method then returns null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // An empty body comes back from readStream as an empty string, which fails the
                // JSON parse below and also ends in null.
                json = readStream(conn.getInputStream());
                
            }
        	
        } catch (Exception e)
        {
        	// Catches every exception, runtime ones included, so a failed upload is only logged
        	// together with its URL and never reaches the caller.
        	Log.e(TAG, "multipart post error " + e + "(" + strUrl + ")");
        }

		// Convert to json object
    	if(json != null){
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
		
    	return jObj;
    }
    
    // Request FB Player Info.
    public static JSONObject makeFBGraphRequest(String videoId){
   	 
         String URL = "https://graph.facebook.com/"+videoId+"?key=value&amp;access_token=YOUR_APP_ID|YOUR_APP_SECRET";
    	 String json = null;
         JSONObject jObj = null;
         HttpURLConnection conn = null;
         
         // request method is GET; the access token is left out of the log
    	   Log.i(TAG, "https://graph.facebook.com/" + videoId);
    	    
    	   try {
    	           URL url = new URL(URL);
    	
    	           conn =  (HttpURLConnection) url.openConnection();
    	           conn.setDoOutput(false);
    	
    	           // Only a 15 s connect timeout is set here; reads use the connection default.
    	           conn.setRequestMethod(HTTP_METHOD_GET);
    	           
    	           // Receive response as inputStream
    	           conn.setConnectTimeout(15000);
    	           
    	   } catch (IOException e) {
    	    	   e.printStackTrace();
    	   }
    	

         BufferedReader reader;
 		try {
 			// getInputStream sends the request. A 4xx or 5xx status makes it throw IOException,
 			// which the catch below handles, leaving json null.
 			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
 			StringBuffer response = new StringBuffer();
 	    	String line;
 	    	
 	    	while ((line = reader.readLine()) != null) {
 	    		response.append(line);
 	    	}
 	    	
 	    	reader.close();
 	    	json = response.toString();
 	    	
 		} catch (IOException e) {
 			e.printStackTrace();
 		}
 		finally{
 			// The disconnect sits in finally so the connection is released after both a successful
 			// and a failed read.
 			if (conn != null){
 				conn.disconnect();
 			}
 		}
 		
 		// Convert to json object
     	if(json != null){
 			try {
 				// A reply that is not a JSON object leaves jObj null, as in makeHttpRequest.
 				jObj = new JSONObject(json);
 			} catch (JSONException e) {
 				e.printStackTrace();
 			}
     	}
 		
     	return jObj;
    }
    
    // For upload images
    public static String readStream(InputStream is) 
    { 
        BufferedReader reader = null; 
        StringBuilder builder = new StringBuilder(); 
       
        try 
        { 
            reader = new BufferedReader(new InputStreamReader(is)); 
            
            String line = ""; 
            
            // Each readLine result is appended without its terminator. The loop ends at end of
            // stream, when readLine returns null.
            while ((line = reader.readLine()) != null) 
            { 
                builder.append(line); 
            } 
        } 
        catch (IOException e) 
        { 
            e.printStackTrace(); 
        } 
        finally 
        { 
            if (reader != null) 
            { 
                try 
                { 
                    // Closing the reader also closes is, so the caller must not read from that
                    // stream after this method returns.
                    reader.close(); 
                } 
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                } 
            } 
        } 
        
        return builder.toString(); 
    } 
    
}
