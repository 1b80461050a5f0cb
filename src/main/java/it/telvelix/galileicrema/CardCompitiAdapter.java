/*
 * Groups homework by subject and shows one card per subject, each with a nested list drawn by
 * SubCompitiAdapter. The constructor fills a TreeMap from subject to its Compito list, so subjects
 * appear in natural String order, then copies the keys into listaMaterie, which card positions
 * index. Each subject's expanded flag lives in isExpanded: collapsed cards show the first five
 * items, expanded cards show all, and an expand button appears only for subjects with more than
 * five. Clicks in any nested list pass through this adapter to one outer listener, and cards slide
 * in once per new highest position.
 */
package it.telvelix.galileicrema;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Compito;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CardCompitiAdapter extends RecyclerView.Adapter<CardCompitiAdapter.ViewHolder> implements OnSubCompitoClick {

    /**
     * Sorted snapshot of map's keys taken in the constructor; position n shows the n-th subject.
     */
    private List<String> listaMaterie;
    /**
     * Subject to that subject's homework, in the order of the input array.
     */
    private TreeMap<String, ArrayList<Compito>> map = new TreeMap<>();
    /**
     * Holds a flag for every key of map, starting at false; bind and click unbox it, so each
     * subject needs an entry.
     */
    private TreeMap<String, Boolean> isExpanded = new TreeMap<>();
    private int lastPosition = -1;
    boolean hasScrolled = false;
    OnSubCompitoClick clickListener = null;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ViewHolder(View card) {
            super(card);
            view = card;
        }
    }


    /**
     * loadData must fill map before its keys are copied; a null array gives zero cards.
     */
    public CardCompitiAdapter(Compito[] listaCompiti) {
        loadData(listaCompiti);
        listaMaterie = new ArrayList<>(map.keySet());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.compiti_card, parent, false);
        TextView title = (TextView)v.findViewById(R.id.compiti_card_materia);
        RecyclerView subList = (RecyclerView)v.findViewById(R.id.compiti_card_listView);
        LinearLayoutManager manager = new LinearLayoutManager(subList.getContext());
        subList.setLayoutManager(manager);
        title.setTypeface(Typeface.create(title.getTypeface(), Typeface.ITALIC));
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        TextView materia = (TextView) holder.view.findViewById(R.id.compiti_card_materia);
        final RecyclerView listaCompiti = (RecyclerView) holder.view.findViewById(R.id.compiti_card_listView);
        final ImageView expand = (ImageView) holder.view.findViewById(R.id.compiti_card_expand);
        materia.setText(listaMaterie.get(position));

        materia.setBackgroundColor(materia.getResources().getColor(R.color.blue_normal));
        materia.setTextColor(Color.argb(204, 255, 255, 255));

        // Up to five items already fit in the collapsed view, so the button is hidden; with 7
        // items it shows.
        if(map.get(listaMaterie.get(position)).size() <= 5)
            expand.setVisibility(View.GONE);
        else
            expand.setVisibility(View.VISIBLE);

        // Each click flips the subject's stored flag and rebuilds the nested adapter, so the state
        // follows the subject name and survives recycling.
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubCompitiAdapter mAdapter;
                isExpanded.put(listaMaterie.get(position), !isExpanded.get(listaMaterie.get(position)));
                if(isExpanded.get(listaMaterie.get(position))) {
                    mAdapter = new SubCompitiAdapter(map.get(listaMaterie.get(position)));
                    expand.setImageResource(R.drawable.collapse);
                }
                else {
                    // subList is a view of the subject's list, and Math.min guards subjects with
                    // fewer than five items.
                    mAdapter = new SubCompitiAdapter(map.get(listaMaterie.get(position)).subList(0, Math.min(5, map.get(listaMaterie.get(position)).size())));
                    expand.setImageResource(R.drawable.expand);
                }
                listaCompiti.setAdapter(mAdapter);
                // A rebuilt nested adapter must be registered again, or its clicks would not reach
                // the outer listener.
                mAdapter.setClickListener(CardCompitiAdapter.this);
            }
        });

        SubCompitiAdapter mAdapter;
        // Binding reads the stored flag, so a recycled card shows its subject expanded or
        // collapsed as the user left it.
        if(isExpanded.get(listaMaterie.get(position))) {
            mAdapter = new SubCompitiAdapter(map.get(listaMaterie.get(position)));
            expand.setImageResource(R.drawable.collapse);
        }
        else {
            mAdapter = new SubCompitiAdapter(map.get(listaMaterie.get(position)).subList(0, Math.min(5, map.get(listaMaterie.get(position)).size())));
            expand.setImageResource(R.drawable.expand);
        }
        listaCompiti.setAdapter(mAdapter);
        mAdapter.setClickListener(this);
        // The slide-in only runs at a new highest position, staggered by half the animation's
        // duration per position until setHasScrolled(true).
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
        return listaMaterie.size();
    }

    private void loadData(Compito[] listaCompiti) {

        if(listaCompiti == null)
            return;

        for(Compito temp : listaCompiti)
            addObject(temp);

    }

    /**
     * The first homework for a subject creates its list and a false flag together, keeping map and
     * isExpanded in step.
     */
    private void addObject(Compito tmp) {
        if(!map.containsKey(tmp.getMateria())) {
            map.put(tmp.getMateria(), new ArrayList<Compito>());
            isExpanded.put(tmp.getMateria(), false);
        }
        map.get(tmp.getMateria()).add(tmp);
    }

    @Override
    public void OnSubCompitoClick(Compito clicked) {
        if(clickListener != null)
            clickListener.OnSubCompitoClick(clicked);
    }

    public void setOnClickListener(OnSubCompitoClick listener) {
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
        // The id is the subject's index in the sorted list, so it follows position rather than the
        // subject.
        return  position;
    }
}
