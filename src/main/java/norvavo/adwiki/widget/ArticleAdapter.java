/*
 * Binds a list of ArticleListItem rows to a row layout. getView inflates the layout only when no
 * recycled view is offered, caches the row's child views in a ViewHolder stored as the view's tag,
 * and then fills in the title, view count, status and an image loaded by Picasso. Because recycled
 * rows keep their earlier content, every visible field is set again on each call.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import norvavo.adwiki.R;

public class ArticleAdapter extends BaseAdapter {
	private ArrayList<ArticleListItem> mArticleList = new ArrayList<ArticleListItem>();
	private final LayoutInflater inflater;
	private Context context;
	private int mResource;
	
	public ArticleAdapter(Context context, int resources, ArrayList<ArticleListItem> articleList) {
		this.context = context;
		this.mResource = resources;
		// The caller's list is kept by reference, not copied, so later changes to it show up in
		// the next getCount and getView calls; the list from the field initializer is replaced.
		this.mArticleList = articleList;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mArticleList.size();
	}

	@Override
	public Object getItem(int position) {
		return mArticleList.get(position);
	}

	/**
	 * Every position reports ID 0; a row's data is reached through getItem instead.
	 */
	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        final ArticleListItem current = mArticleList.get(position);
        if (view == null) {
            // Passing false keeps the row unattached while still letting parent supply its layout
            // parameters; the host view attaches the returned row itself.
            view = inflater.inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.source   = (ImageView) view.findViewById(R.id.article_image);
            holder.subject   = (TextView) view.findViewById(R.id.article_title);
            holder.views   = (TextView) view.findViewById(R.id.article_view_count);
            holder.viewStatus   = (TextView) view.findViewById(R.id.view_status);
            view.setTag(holder);
        } else {
            // The cast holds because every view handed back here was inflated above and tagged
            // with a ViewHolder.
            holder = (ViewHolder) view.getTag();
        }

        // Picasso treats the ImageView as its target, so loading into a recycled row replaces the
        // earlier row's pending load instead of letting it land late.
        Picasso.with(context).load(current.getPicture()).into(holder.source);
        holder.subject.setText(current.getSubject());
        // getViews returns a String, so the CharSequence overload runs; passing an int here would
        // be read as a resource ID.
        holder.views.setText(current.getViews());
        // A null viewStatus, as set by the six-argument ArticleListItem constructor, shows no text
        // and takes the transparent branch below.
        String viewStatus = current.getViewStatus();
        holder.viewStatus.setText(viewStatus);

        // Both branches must set the background. Otherwise a recycled row keeps the dark overlay.
        // "#CC000000" is black at alpha 0xCC, about 80% opaque.
        if(!TextUtils.isEmpty(viewStatus)){
            holder.viewStatus.setBackgroundColor(Color.parseColor("#CC000000"));
        }else{
            holder.viewStatus.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
	}
	
	private static class ViewHolder{
		public TextView views;
		public TextView subject;
		public ImageView source;
        public TextView viewStatus;
	}
}
