package norvavo.adwiki;

/**
 * 看文章: hosts the three article list tabs (sort 0, 1 and 2).
 */
public class WatchArticleFragment extends TabsFragment {

    public WatchArticleFragment() {
        super(R.string.watch_article, "看文章", R.string.watcharticle_tab1, R.string.watcharticle_tab2, R.string.watcharticle_tab3);
    }
}
