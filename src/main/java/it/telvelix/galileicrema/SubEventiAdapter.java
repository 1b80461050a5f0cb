/*
 * Adapts an Evento array to a RecyclerView. Each row is an inflated evento_adapter_view whose text
 * shows the event's name. A row tap passes that Evento to the OnSubEventClick listener. The array
 * is held as given, and its length is the row count.
 */
package it.telvelix.galileicrema;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Evento;

/**
 * The events of one date card, one row each; a tap is passed to the listener.
 */
public class SubEventiAdapter extends RecyclerView.Adapter<SubEventiAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    private Evento[] data;
    private OnSubEventClick clickListener = null;

    public SubEventiAdapter(Evento[] data) {
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.evento_adapter_view, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        TextView text = viewHolder.view.findViewById(R.id.evento_adapter_text);
        text.setText(data[position].getName());
        // A new click listener is set on each bind, so a reused row reports the event at its
        // latest bound position.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so setting it after binding still works.
                // Without a listener, taps do nothing.
                if (clickListener != null)
                    clickListener.OnSubEventClickListener(data[position]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    public void setOnClickListener(OnSubEventClick listener) {
        clickListener = listener;
    }
}
