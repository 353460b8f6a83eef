package norvavo.adwiki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import norvavo.adwiki.widget.ArticleAdapter;
import norvavo.adwiki.widget.ArticleListItem;

/**
 * Related articles tab of the article detail page: the shared article header, then the related
 * articles. Tapping one opens its detail page.
 */
public class RelatedBlogListFragment extends BaseArticleDetailFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_MEMBER_ID = "member_id";

    private ArrayList<ArticleListItem> mArticleListItem = new ArrayList<>();

    public static RelatedBlogListFragment newInstance(String memberId) {
        RelatedBlogListFragment fragment = new RelatedBlogListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        fragment.setArguments(args);
        return fragment;
    }

    public RelatedBlogListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setMemberId(getArguments().getString(ARG_MEMBER_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_related_blog_list, container, false);
        ListView listView = (ListView) v.findViewById(R.id.lv_related_blog);
        // The header reads the article info, so setArticleInfo must have been called before this.
        addHeaderForListView(listView);
        listView.setAdapter(new ArticleAdapter(getActivity(), R.layout.list_item_article, mArticleListItem));
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header takes position 0, so the row is looked up through the list, not the array.
        ArticleListItem item = (ArticleListItem) parent.getItemAtPosition(position);
        startActivity(getArticleIntent(item.getId()));
    }

    public void setArticleListItem(ArrayList<ArticleListItem> articleListItem) {
        mArticleListItem = articleListItem;
    }
}
