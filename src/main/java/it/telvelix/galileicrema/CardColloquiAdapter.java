/*
 * Shows one card per Colloquio in a RecyclerView, each card holding a nested list of that
 * colloquio's slots drawn by SubColloquiAdapter. Slot clicks from every nested adapter pass
 * through this adapter to a single outer listener, which may be unset. A card slides in only when
 * bound at a higher position than any animated before, with a staggered delay until
 * setHasScrolled(true) is called.
 */
package it.telvelix.galileicrema;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Colloquio;

public class CardColloquiAdapter extends RecyclerView.Adapter<CardColloquiAdapter.ViewHolder> implements OnSubColloquioClick {

    /**
     * Highest position animated so far; -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;
    /**
     * While false, the initial cards stagger their slide-in by position.
     */
    boolean hasScrolled = false;
    OnSubColloquioClick clickListener = null;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ViewHolder(View card) {
            super(card);
            view = card;
        }
    }

    private Colloquio[] lista;

    public CardColloquiAdapter(Colloquio[] colloqui) {
        lista = colloqui;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.colloquio_group_card, parent, false);
        // Layout manager and italic title are set once per created view, not on every bind.
        TextView title = (TextView)v.findViewById(R.id.colloquio_group_card_data);
        RecyclerView subList = (RecyclerView)v.findViewById(R.id.colloquio_group_card_list);
        LinearLayoutManager manager = new LinearLayoutManager(subList.getContext());
        subList.setLayoutManager(manager);
        title.setTypeface(Typeface.create(title.getTypeface(), Typeface.ITALIC));
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView data = (TextView) holder.view.findViewById(R.id.colloquio_group_card_data);
        RecyclerView subList = (RecyclerView) holder.view.findViewById(R.id.colloquio_group_card_list);
        CardView cv = (CardView) holder.view.findViewById(R.id.colloquio_group_card_card);
        TextView descr = (TextView) holder.view.findViewById(R.id.colloquio_group_descr);
        TextView intervalloOra = (TextView) holder.view.findViewById(R.id.colloquio_group_fasciaoraria);
        data.setText(lista[position].getProf() + " - " + lista[position].getGiorno());
        descr.setText(lista[position].getGeneralInfo());
        intervalloOra.setText(lista[position].getIntervalloOra());

        cv.setCardElevation(10);

        // A fresh nested adapter on each bind replaces whatever the recycled card showed;
        // registering this adapter as its listener forwards slot clicks outward.
        SubColloquiAdapter mAdapter = new SubColloquiAdapter(lista[position].getSlots());
        subList.setAdapter(mAdapter);
        mAdapter.setOnClickListener(this);
        // Scrolling back up to a lower position does not animate again.
        if(position > lastPosition) {
            Animation scrollerAnim = AnimationUtils.loadAnimation(holder.view.getContext(), R.anim.slide_in_bottom);
            if(!hasScrolled)
                scrollerAnim.setStartOffset(position * scrollerAnim.getDuration() / 2);
            holder.view.startAnimation(scrollerAnim);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return lista.length;
    }

    @Override
    public void OnSubColloquioClickListener(Colloquio.Slot slot) {
        if(clickListener != null)
            clickListener.OnSubColloquioClickListener(slot);
    }

    public void setOnClickListener(OnSubColloquioClick listener) {
        clickListener = listener;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clearing the animation keeps a recycled card from resuming a half-finished slide-in.
        holder.view.clearAnimation();
    }

    public void setHasScrolled(boolean b) {
        hasScrolled = b;
    }

    @Override
    public long getItemId(int position) {
        // The id is the array index, so it follows position rather than the item.
        return  position;
    }
}
