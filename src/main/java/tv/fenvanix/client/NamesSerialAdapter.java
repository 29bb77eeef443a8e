/*
 * RecyclerView adapter that shows each NamesSerialCard as a checkbox row and writes checkbox
 * clicks back into the card. It keeps the caller's list rather than a copy, so getNames returns
 * the same cards that the activity fills and reads.
 */
package tv.fenvanix.client;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

public class NamesSerialAdapter extends RecyclerView.Adapter<NamesSerialAdapter.ViewHolder> {

    public Context ct;
    public List<NamesSerialCard> names;
    public LayoutInflater inflater;

    NamesSerialAdapter(Context context, List<NamesSerialCard> names) {
        this.ct = context;
        this.names = names;
    }


    @Override
    public NamesSerialAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.names_serial_card, parent, false);
        return new NamesSerialAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(NamesSerialAdapter.ViewHolder holder, final int position) {

        // The checked state is set from the card on every bind, so a recycled row never keeps the
        // previous card's state.
        final NamesSerialCard details = names.get(position);
        holder.cb.setText(details.name);
        holder.cb.setChecked(details.isSelected());
        // A click stores the box's new state in the card at the bound position. The setChecked
        // call above does not fire this listener.
        holder.cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                names.get(position).setSelected(cb.isChecked());
            }
        });
    }




    @Override
    public int getItemCount() {
        return names.size();
    }

    public List<NamesSerialCard> getNames() {
         return names;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cb;

        ViewHolder(View view) {
            super(view);
            cb = view.findViewById(R.id.checkbox_nsc);

        }
    }


}
