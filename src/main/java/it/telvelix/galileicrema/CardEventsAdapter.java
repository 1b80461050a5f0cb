package it.telvelix.galileicrema;

import android.graphics.Color;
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

import it.telvelix.mastercom.registroconnection.Evento;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Groups events into one card per distinct Date and forwards taps from each card's inner list to
 * the single listener set with setOnClickListener.
 */
public class CardEventsAdapter extends RecyclerView.Adapter<CardEventsAdapter.ViewHolder> implements OnSubEventClick {

    private TreeMap<Date, ArrayList<Evento>> map = new TreeMap<>();
    private List<Date> listaDate;
    private float mediaTotale;
    private boolean votiRossi = true;
    private int lastPosition = -1;
    boolean hasScrolled = false;
    SimpleDateFormat formatter;
    OnSubEventClick clickListener = null;

    //Costruttore
    public CardEventsAdapter(Evento[] list) {

        loadData(list);
        //Converte il treemap keyset in un arraylist. In questo modo rimangono ordinati in automatico secondo il tree
        listaDate = new ArrayList<Date>(map.keySet());

        formatter = new SimpleDateFormat("dd/MM/yyyy");
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        //Crea il layout della card a partire dall'xml
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.evento_group_card, parent, false);

        TextView dataText = (TextView) v.findViewById(R.id.evento_group_card_data);
        RecyclerView listaEventi = (RecyclerView) v.findViewById(R.id.evento_group_card_list);

        listaEventi.setLayoutManager(new LinearLayoutManager(listaEventi.getContext()));


        //Imposta lo stile corsivo per la data
        dataText.setTypeface(Typeface.create(dataText.getTypeface(), Typeface.ITALIC));


        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        TextView dataText = (TextView) holder.view.findViewById(R.id.evento_group_card_data);
        RecyclerView listaEventi = (RecyclerView) holder.view.findViewById(R.id.evento_group_card_list);
        CardView card = (CardView) holder.view.findViewById(R.id.evento_group_card_card);

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        //Inserisce i valori dentro le view della card

        dataText.setText(formatter.format(listaDate.get(position)));
        dataText.setBackgroundColor(dataText.getResources().getColor(R.color.blue_normal));
        dataText.setTextColor(Color.argb(204, 255, 255, 255));
        card.setCardElevation(10);


        Evento[] eventoArray = {};
        // Events sharing an exact Date (same millisecond) share a card. Dates that differ only in
        // time of day give separate cards, even though they print the same under dd/MM/yyyy.
        final SubEventiAdapter adapter = new SubEventiAdapter(map.get(listaDate.get(position)).toArray(eventoArray));

        listaEventi.setAdapter(adapter);

        // Every card's inner adapter reports to this adapter, which relays the event outward.
        adapter.setOnClickListener(this);

        // Each position animates only the first time it appears going down, so scrolling back up
        // does not replay it. Before any scroll, the offset staggers the first screen: with a 400
        // ms animation, position 3 waits 600 ms.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(holder.view.getContext(), R.anim.slide_in_bottom);
            if (!hasScrolled)
                animation.setStartOffset((position * animation.getDuration()) / 2);
            holder.view.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return listaDate.size();
    }


    private void loadData(Evento[] eventi) {

        for (int i = 0; i < eventi.length; i++) {
            addObject(eventi[i]);
        }

    }

    private void addObject(Evento evento) {
        //Se non c'è un array corrispondente alla data, lo crea

        if (!map.containsKey(evento.getDate())) {
            map.put(evento.getDate(), new ArrayList<Evento>());
        }

        map.get(evento.getDate()).add(evento);

    }

    @Override
    public void OnSubEventClickListener(Evento evento) {

        // With no listener set, taps are dropped.
        if (clickListener != null) {
            clickListener.OnSubEventClickListener(evento);
        }

    }

    //Permette al fragment di impostare il clickListener per passare il tap al click listener del rispettivo fragment
    public void setOnClickListener(OnSubEventClick clickListener) {
        this.clickListener = clickListener;
    }


    //Classe view holder, mantiene il riferimento alla view della card
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    @Override

    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // A recycled view could otherwise be reused while still mid-slide.
        holder.view.clearAnimation();
    }

    /**
     * Once true, cards appearing later slide in without the stagger delay.
     */
    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
