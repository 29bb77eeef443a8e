/*
 * A plain RecyclerView adapter that shows serial cards, each with a name, mark, description and
 * poster. Taps go through each ViewHolder to one listener that the owner sets, which gets the
 * tapped view and its adapter position.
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

public class ListAllSerialsAdapter extends RecyclerView.Adapter<ListAllSerialsAdapter.ViewHolder> {

    /**
     * Kept by reference: the owner changes this list and must then notify the adapter.
     */
    public List<AllSerialsCard> aller;
    public Context act;

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
    public OnItemClickListener clickListener;
    /**
     * Must be called before the first tap, because ViewHolder.onClick calls clickListener without
     * checking it.
     */
    public void SetOnItemClickListener (OnItemClickListener clickListener){
        this.clickListener=clickListener;
    }

    ListAllSerialsAdapter(Context ct, List<AllSerialsCard> a) {
        this.act = ct;
        this.aller = a;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        View view = inf.inflate(R.layout.all_ser_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AllSerialsCard card = aller.get(position);
        holder.nameserial.setText(card.nameserial);
        holder.markserial.setText(card.markserial);
        holder.aboutserial.setText(card.aboutserial);
        // Picasso fetches the poster in the background and cancels an earlier load into the same
        // recycled ImageView.
        Picasso.with(act).load(card.posterurl).into(holder.posterserial);
    }

    @Override
    public int getItemCount() {
        return aller.size();
    }

    /**
     * Looks up the row's views once, when it is created, so binding only sets their contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameserial, markserial, aboutserial;
        ImageView posterserial;

        ViewHolder(View itemView) {
            super(itemView);
            nameserial = itemView.findViewById(R.id.nameser);
            markserial = itemView.findViewById(R.id.markser);
            aboutserial = itemView.findViewById(R.id.aboutser);
            posterserial = itemView.findViewById(R.id.poster);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is taken at tap time, so it matches the row's current place in the
            // list.
            clickListener.onItemClick(v,getAdapterPosition());

        }
    }

}
