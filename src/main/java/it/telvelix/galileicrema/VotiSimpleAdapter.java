/*
 * Lists Voto marks in a RecyclerView with their subject and value, drawing failing marks in red
 * when votiRossi is set. A divider shows under every row but the last, and rows shown for the
 * first time slide in. Taps go to the OnSubVotoClick listener set with setOnClickListener, if any.
 * setHasScrolled lets the caller turn off the staggered start delay once the list has been
 * scrolled.
 */
package it.telvelix.galileicrema;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Voto;

public class VotiSimpleAdapter extends RecyclerView.Adapter<VotiSimpleAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    /**
     * Holds the highest position animated so far. Starting at -1 lets position 0 animate, while
     * rows at or below this position are bound again without animation when scrolled back into
     * view.
     */
    int lastPosition = -1;

    Voto[] data;
    boolean votiRossi;

    public VotiSimpleAdapter(Voto[] data, boolean votiRossi){
        this.data = data;
        this.votiRossi = votiRossi;
    }

    OnSubVotoClick clickListener = null;

    boolean hasScrolled = false;

    public void setHasScrolled(boolean hasScrolled){
        this.hasScrolled = hasScrolled;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.voto_adapter_view, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        TextView txtVoto = viewHolder.view.findViewById(R.id.voto_adapter_voto);
        TextView txtMateria = viewHolder.view.findViewById(R.id.voto_adapter_materia);
        TextView txtDivider = viewHolder.view.findViewById(R.id.voto_adapter_divider);

        // Marks whose isFamedia is false get an asterisk after the value.
        txtVoto.setText(data[position].getVotoString() + (data[position].isFamedia()?"":"*"));
        txtMateria.setText(data[position].getMateria());

        if(data[position].getMark()<6 && votiRossi){
            txtVoto.setTextColor(Color.RED);
        }else{
            txtVoto.setTextColor(Color.BLACK);
        }

        //Stoppo l'underline dall'ultimo elemento
        if(position>= data.length-1){
            txtDivider.setVisibility(View.INVISIBLE);
        }else{
            txtDivider.setVisibility(View.VISIBLE);
        }

        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.OnSubVotoClickListener(data[position]);
                }
            }
        });

        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(viewHolder.view.getContext(), R.anim.slide_in_bottom);
            // Before any scrolling, each row's start delay grows with its position by an eighth of
            // the animation's duration; with a 400 ms duration, row 3 waits 150 ms.
            if(!hasScrolled)
                animation.setStartOffset(animation.getDuration()*position/8);
            viewHolder.view.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        // Clearing the animation when a row leaves the window keeps a recycled view from carrying
        // a running slide-in into its next position.
        holder.view.clearAnimation();
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    public void setOnClickListener(OnSubVotoClick listener){
        clickListener = listener;
    }
}
