/*
 * Shows each DateCard as a card with four text fields and a poster, and passes taps on a card to
 * the listener given to SetOnItemClickListener along with that card's adapter position. The list
 * is kept by reference, so the owner edits it and then calls notifyDataSetChanged to redraw.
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

public class DateActiveAdapter extends RecyclerView.Adapter<DateActiveAdapter.ViewHolder> {
    public LayoutInflater inflater;
    public Context ct;
    public List<DateCard> dates;
    public OnItemClickListener clickListener;

    public void SetOnItemClickListener(OnItemClickListener listener){
        this.clickListener = listener;}

    /**
     * Stores the caller's list object itself, not a copy, so getItemCount and onBindViewHolder
     * always read its current contents.
     */
    DateActiveAdapter(Context context, List<DateCard> dates) {
        this.ct = context;
        this.dates = dates;
    }

    @Override
    public DateActiveAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_card_adapter, parent, false);
        return new DateActiveAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DateActiveAdapter.ViewHolder holder, int position) {

        DateCard d = dates.get(position);
        holder.title.setText(d.titleserial);
        holder.serie.setText(d.series);
        holder.name.setText(d.nameseries);
        holder.date.setText(d.dateseries);
        // Picasso loads the poster in the background and drops any earlier pending load for the
        // same ImageView, so a recycled card does not end up with another row's poster.
        Picasso.with(ct).load(d.imageserial).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title,serie,name,date;
        final ImageView imageView;

        ViewHolder(View view){
            super(view);
            title = view.findViewById(R.id.titleim);
            serie= view.findViewById(R.id.seriesim);
            date= view.findViewById(R.id.dateim);
            name= view.findViewById(R.id.nameim);
            imageView = view.findViewById(R.id.imageim);
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 while the adapter's data is changing, so the listener
            // must range-check the position, as DateActive's listener does.
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View view , int i);
    }

}
