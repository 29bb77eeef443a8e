/*
 * Binds a list of serial records to card views in a RecyclerView. Each card shows a record's name,
 * series, mark and comment count as text, plus an image that Picasso loads from the record's URL.
 * A tap on a card goes through the ViewHolder to the one listener set with SetOnItemClickListener,
 * together with the card's adapter position.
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

public class ListSeriesAdapter extends RecyclerView.Adapter<ListSeriesAdapter.ViewHolder> {

    /**
     * The list passed to the constructor, kept by reference. getItemCount and onBindViewHolder
     * read it directly, so after changing it the adapter must be notified before the change shows.
     */
    public List<serial> serials;
    public LayoutInflater inflater;
    public OnItemClickListener clickListener;
    public Context ct;

    public void SetOnItemClickListener(final ListSeriesAdapter.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    ListSeriesAdapter(Context context, List<serial> serials) {
        this.ct = context;
        this.serials = serials;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_adapter, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind overwrites every field of the reused holder, so a recycled card keeps no text
        // from the record it showed before.
        serial Serial = serials.get(position);
        holder.name.setText(Serial.name);
        holder.series.setText(Serial.series);
        holder.mark.setText(Serial.mark);
        holder.comments.setText(Serial.comments);
        // Picasso loads the image asynchronously with the context stored in ct, not the parent
        // view's context.
        Picasso.with(ct)
                .load(Serial.imageurl)
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return serials.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, series, mark, comments;
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            series = itemView.findViewById(R.id.series);
            // The mark text is shown in the view whose id is price.
            mark = itemView.findViewById(R.id.price);
            imageView = itemView.findViewById(R.id.image);
            comments = itemView.findViewById(R.id.commentsCount);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the holder's current position in the data and can be
            // RecyclerView.NO_POSITION while an update is pending. The listener receives that
            // value unchanged.
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }




}
