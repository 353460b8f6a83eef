/*
 * Shows the video detail header from BaseVideoDetailFragment above a list of related videos, and
 * opens the detail page of a tapped video. The owner creates it with newInstance, which keeps the
 * member id in the arguments, then hands it the list through setVideoListItem. onCreateView wraps
 * whichever list is held at that moment in the adapter, and onItemClick reads from that same list
 * with the header offset removed.
 */
package norvavo.adwiki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import norvavo.adwiki.widget.VideoListAdapter;
import norvavo.adwiki.widget.VideoListItem;

/**
 * 相關影片: the video detail header above the videos related to it. A row opens that video.
 */
public class RelatedVideoListFragment extends BaseVideoDetailFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_MEMBER_ID = "member_id";

    /**
     * Starts empty, so the adapter still gets a list if setVideoListItem is never called.
     */
    private ArrayList<VideoListItem> mVideoListItem = new ArrayList<>();

    /**
     * The id goes into the arguments instead of a field, so onCreate can read it back when the
     * system recreates the fragment.
     */
    public static RelatedVideoListFragment newInstance(String member_id) {
        RelatedVideoListFragment fragment = new RelatedVideoListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, member_id);
        fragment.setArguments(args);
        return fragment;
    }

    public RelatedVideoListFragment() {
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
        View view = inflater.inflate(R.layout.fragment_related_video, container, false);

        ListView listView = (ListView) view.findViewById(R.id.listview);
        // The header goes in before the adapter, so the rows sit below it.
        addHeaderForListView(listView);
        listView.setAdapter(new VideoListAdapter(getActivity(), R.layout.list_item_advertisement_video, mVideoListItem));
        listView.setOnItemClickListener(this);

        return view;
    }

    public void setVideoListItem(ArrayList<VideoListItem> videoListItem) {
        // Swaps the reference, not the contents; call it before onCreateView, because the adapter
        // is built from whichever list is held at that time.
        mVideoListItem = videoListItem;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header counts as position 0.
        VideoListItem item = mVideoListItem.get(position - ((ListView) parent).getHeaderViewsCount());
        // With one header, a tap at position 3 reads index 2 above; the detail page then gets that
        // row's id, YouTube id and type.
        startActivity(getVideoDetailIntent(item.getId(), item.getVideoId(), item.getVideoType()));
    }
}
