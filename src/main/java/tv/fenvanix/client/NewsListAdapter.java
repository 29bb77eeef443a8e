/*
 * Turns a list of news cards into RecyclerView rows and passes row taps back to the screen that
 * owns the list. The list is held by reference, so the owner changes it in place and must call
 * notifyDataSetChanged; each bind reads the card at that moment. A tap on a row is handed to the
 * listener set through SetOnItemClickListener with the row's adapter position.
 */
package tv.fenvanix.client;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class NewsListAdapter  extends RecyclerView.Adapter<NewsListAdapter.ViewHolder> {
    public LayoutInflater inflater;
    public List<CardNewsArrayList> news;
    public OnItemClickListener clickListener;
    public Context ct;
    public void SetOnItemClickListener(final OnItemClickListener listener){
        this.clickListener = listener;
    }
    NewsListAdapter(Context context, List<CardNewsArrayList> news){
        this.ct=context;
        // The caller's list is kept as is, not copied, so appends made by the owner show up after
        // it notifies the adapter.
        this.news = news;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_list_adapter,parent,false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        CardNewsArrayList new1 = news.get(position);
        holder.title.setText(new1.title);
        holder.date.setText(new1.date);
        holder.cmnt.setText(new1.cmnt);
        holder.about.setText(new1.about);

        // Each bind starts a Picasso load into the holder's image view, so a recycled row gets the
        // image of its new card.
        Picasso.with(ct).load(new1.imageurl).into(holder.imageView);
    }
    @Override
    public int getItemCount(){
        return news.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView title,date,cmnt,about;
        ImageView imageView;
        ViewHolder(final View v){
            super(v);
            title = v.findViewById(R.id.title);
            date = v.findViewById(R.id.datenews);
            about = v.findViewById(R.id.about);
            cmnt = v.findViewById(R.id.cmnt);
            imageView = v.findViewById(R.id.imagetitle);
            v.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION, that is -1, while the row is being
            // removed or the data changes, so the listener has to check the range.
            clickListener.onItemClick(v,getAdapterPosition());
        }
    }
    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
}
