package norvavo.adwiki;

/**
 * 我的推薦: hosts the recommended-videos and recommended-tags lists as tabs.
 */
public class MyRecommendFragment extends TabsFragment {

    public MyRecommendFragment() {
        super(R.string.my_recommend, "我的推薦", R.string.video_recommended, R.string.tag_recommended);
    }
}
