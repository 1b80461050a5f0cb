/*
 * Groups an array of Voto marks by subject for an ExpandableListView and computes per-subject and
 * overall averages. The constructor runs loadData, which fills a TreeMap keyed by subject, so
 * subjects come out in sorted order. It then snapshots the keys into listaMaterie and only after
 * that calls processMedia, which needs the list. Every group starts with a placeholder Voto, so
 * child 0 of each subject is drawn as a graph row and the real marks sit at positions 1 and up.
 * Group and child views are built in code on each call rather than inflated or reused.
 */
package it.telvelix.galileicrema;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.telvelix.mastercom.registroconnection.Voto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class VotiDetailsAdapter extends BaseExpandableListAdapter{

    /**
     * Keys are subject names. Each list holds the placeholder first, followed by that subject's
     * marks in input order.
     */
    private TreeMap<String, ArrayList<Voto>> map = new TreeMap<>();
    private List<String> listaMaterie;

    private float mediaTotale;
    private boolean votiRossi = true;
    private Context context;

    public VotiDetailsAdapter(Context c, Voto[] data){
        context = c;
        loadData(data);

        // Must come after loadData, since the map is empty before it; group positions index into
        // this list.
        listaMaterie = new ArrayList<>(map.keySet());

        processMedia();

        // Read only once here, so a change to the red-mark setting shows only in a newly built
        // adapter.
        votiRossi = new PreferenceManager(c).getBoolean(PreferenceManager.VOTIROSSI_KEY, true);
    }

    @Override
    public int getGroupCount() {
        return listaMaterie.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return map.get(listaMaterie.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listaMaterie.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return map.get(listaMaterie.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView txtMateria = new TextView(context);
        txtMateria.setText(listaMaterie.get(groupPosition));
        txtMateria.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        ll.addView(txtMateria);

        TextView txtVotiNumber = new TextView(context);
        // The counts leave out the placeholder, so a subject with 3 children shows "2 voti
        // presenti" and one with 2 children shows "1 voto presente". The group average is printed
        // with two decimals.
        txtVotiNumber.setText(""+(getChildrenCount(groupPosition)-1)+" vot"+(getChildrenCount(groupPosition)>2?"i":"o")+" present"+(getChildrenCount(groupPosition)>2?"i":"e")+", \nper una media del " + String.format("%.2f", getGroupMedia(groupPosition)));
        txtVotiNumber.setTextAppearance(context, android.R.style.TextAppearance_Small);

        Typeface tf = Typeface.create(txtVotiNumber.getTypeface(), Typeface.ITALIC);
        txtVotiNumber.setTypeface(tf);

        ll.addView(txtVotiNumber);

        ll.setPadding(dp(55), dp(5), dp(5), dp(5));

        return ll;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Voto voto = (Voto)getChild(groupPosition, childPosition);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout llorizontal = new LinearLayout(context);
        llorizontal.setOrientation(LinearLayout.HORIZONTAL);

        //Il primo figlio di ogni materia mostra il grafico dei voti
        if(childPosition==0){
            GraphView graph = new GraphView(context);

            ArrayList<Float> voti = new ArrayList<>();
            for(Voto v : map.get(listaMaterie.get(groupPosition))){
                if(v.getMateria()!="Nessuna materia")
                voti.add(0, v.getMark());
            }

            graph.setData(voti.toArray(new Float[0]));

            ll.addView(graph);

        }else{
            TextView txtVoto = new TextView(context);
            txtVoto.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // The text turns red only for marks under 6 while the preference is on; otherwise the
            // default text color is kept.
            if(voto.getMark()<6 && votiRossi){
                txtVoto.setTextColor(Color.RED);
            }
            txtVoto.setText(voto.getVotoString());

            TextView txtData = new TextView(context);
            txtData.setTextAppearance(context, android.R.style.TextAppearance_Small);
            txtData.setText(new SimpleDateFormat("dd/MM/yyyy").format(voto.getData()));
            txtData.setPadding(dp(5),dp(0),dp(0),dp(0));

            llorizontal.addView(txtVoto);
            llorizontal.addView(txtData);

            ll.addView(llorizontal);
        }

        ll.setPadding(dp(60),dp(5), dp(5), dp(5));

        return ll;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The graph row at position 0 can't be selected, while every mark row can.
        if(childPosition==0){
            return false;
        }else {
            return true;
        }
    }

    private int dp(int pixels){
        // Scales by the display density. With density 2 (320 dpi), dp(5) returns 10.
        return Math.round(pixels * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sums the mark of every child in the group, the placeholder included, and divides by the
     * child count minus one, which is the number of real marks; a group of 3 children divides by
     * 2.
     */
    private float getGroupMedia(int groupPosition){

        float media = 0;

        for(Voto v : map.get((String)getGroup(groupPosition))){
            media+=v.getMark();
        }

        return media / (getChildrenCount(groupPosition)-1);
    }

    private void loadData(Voto[] votos){
        for(int i=0;i<votos.length;i++){
            addObject(votos[i]);
        }
    }

    /**
     * A subject seen for the first time gets a new list with the placeholder added before its
     * first mark, which keeps the placeholder at child 0.
     */
    private void addObject(Voto voto){
        if(!map.containsKey(voto.getMateria())){
            map.put(voto.getMateria(), new ArrayList<Voto>());
            //Segnaposto per la riga del grafico
            map.get(voto.getMateria()).add(new Voto("0-0-0", "0", "Nessuna materia", ""));
        }
        map.get(voto.getMateria()).add(voto);
    }

    /**
     * Subjects whose name contains "religione" in any letter case are left out of the sum. The
     * divisor drops by one when such a subject exists and there is more than one subject; for
     * example, four subjects including religion, with the other averages 6, 7 and 8, give 21 / 3 =
     * 7. With no subjects the total stays 0.
     */
    private void processMedia(){

        mediaTotale = 0;

        if(listaMaterie.size()==0) return;

        boolean inclusoReligione = false;

        for(int i=0;i<listaMaterie.size();i++){
            if(!listaMaterie.get(i).toLowerCase().contains("religione")){
                mediaTotale += getGroupMedia(i);
                Log.i("Religionchek", "No religione: "+listaMaterie.get(i));
            }else{
                Log.i("Religionchek", "Trovata religione: "+listaMaterie.get(i));
                inclusoReligione = true;
            }
        }

        mediaTotale = (inclusoReligione&&listaMaterie.size()>1)?mediaTotale/(listaMaterie.size()-1):mediaTotale/listaMaterie.size();
    }

    public float getMediaTotale(){
        return mediaTotale;
    }

}
