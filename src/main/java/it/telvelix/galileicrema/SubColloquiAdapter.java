/*
 * Lists colloquium slots in a RecyclerView, one row per element of the Colloquio.Slot array given
 * to the constructor. Each bound row shows the slot name and a dot icon chosen from the slot
 * state. A tap passes that slot to the OnSubColloquioClick listener set through
 * setOnClickListener, if one is set.
 */
package it.telvelix.galileicrema;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Colloquio;

public class SubColloquiAdapter extends RecyclerView.Adapter<SubColloquiAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    /**
     * Both the row count and every bind read this array directly, so a change to its contents
     * shows only after the adapter is notified of it.
     */
    Colloquio.Slot[] data;

    OnSubColloquioClick clickListener = null;

    public SubColloquiAdapter(Colloquio.Slot[] data){
        this.data = data;
    }

    @Override
    public SubColloquiAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.colloquio_adapter_view, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        TextView txtNome = viewHolder.view.findViewById(R.id.colloquio_adapter_text);
        ImageView imgDot = viewHolder.view.findViewById(R.id.colloquio_adapter_dot);

        txtNome.setText(data[i].getNome());

        // Each of the four handled states maps to its own drawable, with PRENOTATOME using the
        // generic user icon. Any other state throws IllegalStateException during binding, so a
        // recycled dot never keeps a stale image.
        switch (data[i].getStatoSlot()){
            case ROSSO:
                imgDot.setImageResource(R.drawable.colloquio_state_rosso);
                break;
            case GRIGIO:
                imgDot.setImageResource(R.drawable.colloquio_state_grigio);
                break;
            case VERDE:
                imgDot.setImageResource(R.drawable.colloquio_state_verde);
                break;
            case PRENOTATOME:
                imgDot.setImageResource(R.drawable.generic_user);
                break;
            default:
                throw new IllegalStateException("Nessun colore per l'attributo passato!");
        }

        // The listener field is read at click time, not at bind time, so a listener set after the
        // rows are bound still receives clicks; the captured index i selects which slot is passed
        // on.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.OnSubColloquioClickListener(data[i]);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    public void setOnClickListener(OnSubColloquioClick listener){
        clickListener = listener;
    }
}
