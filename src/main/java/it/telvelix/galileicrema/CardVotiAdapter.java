package it.telvelix.galileicrema;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import it.telvelix.mastercom.registroconnection.Voto;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * One card per subject with its marks, the average, a trend chart and a total average across
 * subjects.
 */
public class CardVotiAdapter extends RecyclerView.Adapter<CardVotiAdapter.ViewHolder> {

    private TreeMap<String, ArrayList<Voto>> map = new TreeMap<>();
    private List<String> listaMaterie;
    private float mediaTotale;
    private boolean votiRossi = true;
    private int lastPosition = -1;
    boolean hasScrolled = false;

    //Costruttore
    public CardVotiAdapter(Context context, Voto[] list) {

        loadData(list);
        //Converte il treemap keyset in un arraylist. In questo modo rimangono ordinati in automatico secondo il tree
        listaMaterie = new ArrayList<String>(map.keySet());


        //Calcola la media totale e la salva in mediaTotale
        processMedia();

        //Impostazione votirossi se abilitata
        PreferenceManager preferenceManager = new PreferenceManager(context);
        // When the preference is unset, the default is true.
        votiRossi = preferenceManager.getBoolean(PreferenceManager.VOTIROSSI_KEY, true);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        //Crea il layout della card a partire dall'xml
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.voti_card, parent, false);

        TextView mediaText = (TextView) v.findViewById(R.id.voti_card_media);
        RecyclerView listaVoti = (RecyclerView) v.findViewById(R.id.voti_card_listView);

        listaVoti.setLayoutManager(new LinearLayoutManager(listaVoti.getContext()));

        //Imposta lo stile corsivo per la media
        mediaText.setTypeface(Typeface.create(mediaText.getTypeface(), Typeface.ITALIC));

        LineChart chart = v.findViewById(R.id.voti_card_graph);

        // The layer type stays with the view, so it is set once per created view.
        if (Build.VERSION.SDK_INT < 18) {
            chart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        TextView mediaText = (TextView) holder.view.findViewById(R.id.voti_card_media);
        TextView materiaText = (TextView) holder.view.findViewById(R.id.voti_card_materia);

        RecyclerView listaVoti = (RecyclerView) holder.view.findViewById(R.id.voti_card_listView);
        CardView card = (CardView) holder.view.findViewById(R.id.voti_cardView);

        LineChart lineChart = holder.view.findViewById(R.id.voti_card_graph);

        //Imposta il colore del box materia in base alla posizione della card
        materiaText.setBackgroundColor(getMateriaColor(position));
        materiaText.setTextColor(getTestoColor(position));

        card.setCardElevation(10);

        //////////////////////MEDIA DELLA MATERIA

        mediaText.setText(getFamediaVotiNumber(position) + " vot" + (getFamediaVotiNumber(position) == 1 ? "o" : "i") + ", " +
                "media del " + String.format("%.2f", getGroupMedia(position)));

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        //Inserisce i valori dentro le view della card
        materiaText.setText(listaMaterie.get(position));


        Voto[] votoArray = {};
        listaVoti.setAdapter(new SubVotiAdapter(map.get(listaMaterie.get(position)).toArray(votoArray), votiRossi));

        //Imposta i dati sul grafico
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Entry> sufficienti = new ArrayList<>();

        int arrayCounter = -1;

        // The list's last element is plotted at x = 0, so the chart runs in the reverse of the
        // list order. Each mark adds a point at y = 6 to the sufficiency line.
        for (int i = map.get(listaMaterie.get(position)).size() - 1; i >= 0; i--) {
            arrayCounter++;

            entries.add(new Entry(arrayCounter, map.get(listaMaterie.get(position)).get(i).getMark()));
            sufficienti.add(new Entry(arrayCounter, 6));
        }

        //Con un solo voto la linea della sufficienza viene estesa di un punto
        if (entries.size() == 1) {
            // A line needs two points. With only one mark, the y = 6 line is stretched to x = 1 so
            // it is still drawn.
            sufficienti.add(new Entry(arrayCounter + 1, 6));

        }


        LineDataSet grades = new LineDataSet(entries, "Voti");
        LineDataSet suff = new LineDataSet(sufficienti, "");
        LineDataSet insuff = new LineDataSet(sufficienti, "");

        grades.setColor(Color.DKGRAY);
        grades.setCircleColor(Color.DKGRAY);
        grades.setLineWidth(1f);
        grades.setCircleRadius(3f);
        grades.setDrawCircleHole(false);
        grades.setDrawValues(true);
        grades.setMode(LineDataSet.Mode.CUBIC_BEZIER);


        suff.setColor(Color.RED);
        suff.setLineWidth(2f);
        suff.setDrawCircles(false);
        suff.setDrawFilled(true);
        suff.setFillColor(Color.RED);
        suff.setFillAlpha(100);
        suff.setDrawValues(false);
        // The red fill runs from the y = 6 line down to 0.
        suff.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return 0;
            }
        });

        insuff.setColor(Color.GREEN);
        insuff.setLineWidth(0f);
        insuff.setDrawCircles(false);
        insuff.setDrawFilled(true);
        insuff.setFillColor(Color.GREEN);
        insuff.setFillAlpha(100);
        insuff.setDrawValues(false);
        // The fill runs from the line up to 20, above the 10.3 axis top, so it reaches the chart's
        // upper edge.
        insuff.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return 20;
            }
        });



        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(grades);
        dataSets.add(suff);
        dataSets.add(insuff);


        LineData data = new LineData(dataSets);
        lineChart.setData(data);

        lineChart.setTouchEnabled(false);

        //Disabilita labels assi e legenda
        lineChart.getLegend().setEnabled(false);
        lineChart.getXAxis().setEnabled(false);
        lineChart.getAxisLeft().setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);

        // The top is set slightly above 10 so a mark of 10 does not sit on the edge.
        lineChart.getAxisLeft().setAxisMaximum(10.3f);
        lineChart.getAxisLeft().setAxisMinimum(0f);

        lineChart.getAxisRight().setAxisMaximum(10.3f);
        lineChart.getAxisRight().setAxisMinimum(0f);

        // no description text
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);

        lineChart.clearAnimation();


        //Animazione scrolling
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(holder.view.getContext(), R.anim.slide_in_bottom);
            if (!hasScrolled)
                animation.setStartOffset((position * animation.getDuration()) / 2);
            holder.view.startAnimation(animation);
            lastPosition = position;
            // The chart animates only together with the card's first slide-in.
            lineChart.animateY(1000);
        }
    }

    //Ritorna il numero di famedia valide all'interno di un gruppo
    int getFamediaVotiNumber(int materiaPosition) {

        int number = 0;
        ArrayList<Voto> voti = map.get(listaMaterie.get(materiaPosition));

        for (Voto voto : voti) {
            if (voto.isFamedia()) {
                number++;
            }
        }
        return number;
    }

    @Override
    public int getItemCount() {
        return listaMaterie.size();
    }

    /**
     * Only averaged marks count, each plus its modifier: a 7 with a 0.25 modifier and a 6 give
     * (7.25 + 6) / 2 = 6.625. With no averaged marks, the result is 0.
     */
    private float getGroupMedia(int groupPosition) {

        //Calcola la media di un gruppo

        float media = 0;
        int number = 0;

        ArrayList<Voto> voti = map.get(listaMaterie.get(groupPosition));

        for (Voto voto : voti) {
            if (voto.isFamedia()) {
                media += voto.getMark() + voto.getModifierValue();
                number++;
            }
        }

        if (number > 0) {
            media /= number;
            return media;
        }

        return 0;
    }

    private void loadData(Voto[] voti) {

        for (int i = 0; i < voti.length; i++) {
            addObject(voti[i]);
        }

    }

    private void addObject(Voto voto) {
        //Se non c'è un array corrispondente alla materia, lo crea

        if (!map.containsKey(voto.getMateria())) {
            map.put(voto.getMateria(), new ArrayList<Voto>());
        }

        map.get(voto.getMateria()).add(voto);

    }


    //Calcola la media di tutte le materie
    private void processMedia() {

        mediaTotale = 0f;

        if (listaMaterie.size() != 0) {

            int materie = 0;

            for (int i = 0; i < listaMaterie.size(); i++) {

                //Salta il calcolo delle media di religione
                if (listaMaterie.get(i).toLowerCase().contains("religione")) {
                    continue;
                }

                //Se la media è superiore a 0 aggiunge a mediaTotale e segna una materia in piu
                if (getGroupMedia(i) > 0) {
                    mediaTotale += getGroupMedia(i);
                    materie += 1;
                }

            }

            //Dopo il controllo delle materie
            if (materie > 0) {
                mediaTotale /= materie;
            } else {
                mediaTotale = 0f;
            }


        }
    }

    public float getMediaTotale() {


        return mediaTotale;
    }

    //Ritorna il colore del box in base alla posizione (mod 6)
    private int getMateriaColor(int materiaPosition) {

        int colore = 0;

        switch (materiaPosition % 6) {

            case 0:
                colore = Color.rgb(33, 150, 243);
                break;
            case 1:
                colore = Color.rgb(63, 81, 181);
                break;
            case 2:
                colore = Color.rgb(255, 235, 59);
                break;
            case 3:
                colore = Color.rgb(255, 152, 0); //arancio
                break;
            case 4:
                colore = Color.rgb(156, 39, 176);
                break;
            case 5:
                colore = Color.rgb(244, 67, 54);
                break;

        }

        return colore;
    }

    //Ritorna il colore del testo scegliendolo in base a quello del box
    private int getTestoColor(int materiaPosition) {

        int colore = 0;

        switch (materiaPosition % 6) {

            case 0:
                colore = Color.argb(204, 255, 255, 255);
                break;
            case 1:
                colore = Color.argb(204, 255, 255, 255);
                break;
            case 2:
                colore = Color.argb(204, 0, 0, 0);
                break;
            case 3:
                colore = Color.argb(204, 0, 0, 0);
                break;
            case 4:
                colore = Color.argb(204, 255, 255, 255);
                break;
            case 5:
                colore = Color.argb(204, 255, 255, 255);
                break;

        }

        return colore;
    }

    //Indica all'adapter che è stata effettuata un'azione di scroll (per l'animazione)
    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    //Classe view holder, mantiene il riferimento alla view della card
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    //Cancella le animazioni alla detach della vista in scrolling
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.view.clearAnimation();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }
}
