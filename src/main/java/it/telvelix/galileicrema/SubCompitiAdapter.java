/*
 * Lists Compito items from a List in a RecyclerView, coloring each description by whether the item
 * is done. Taps are forwarded to an optional OnSubCompitoClick listener set with setClickListener.
 */
package it.telvelix.galileicrema;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Compito;

import java.util.List;

public class SubCompitiAdapter extends RecyclerView.Adapter<SubCompitiAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    /**
     * Read live by getItemCount and by every bind, so edits to this list must be followed by the
     * usual adapter notifications.
     */
    List<Compito> data;

    public SubCompitiAdapter(List<Compito> data){
        this.data = data;
    }

    OnSubCompitoClick clickListener = null;

    @Override
    public SubCompitiAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.evento_adapter_view, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        TextView txtDesc = viewHolder.view.findViewById(R.id.evento_adapter_text);
        txtDesc.setText(data.get(position).getDescrizione());

        // Done items are drawn dark gray and pending ones red. Both branches set a color, so a
        // recycled row never keeps the previous item's color.
        if(data.get(position).getDone()){
            txtDesc.setTextColor(Color.DKGRAY);
        }else{
            txtDesc.setTextColor(Color.RED);
        }

        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at click time, so setting it after binding still takes
                // effect; the position captured at bind time selects the item passed on.
                if(clickListener!=null){
                    clickListener.OnSubCompitoClick(data.get(position));
                }
            }
        });
    }

    public void setClickListener(OnSubCompitoClick listener){
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

}
