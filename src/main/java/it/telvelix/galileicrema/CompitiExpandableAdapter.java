/*
 * Groups an array of homework items by subject for an expandable list. loadData fills a TreeMap
 * from subject to items in input order, and the constructor then copies the map's sorted keys into
 * listaMaterie, so group positions index subjects alphabetically. Group and child lookups go
 * through that list into the map. Row views are built fresh in code on every call and convertView
 * is ignored.
 */
package it.telvelix.galileicrema;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.telvelix.mastercom.registroconnection.Compito;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CompitiExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * The key order of this map defines the group order; each value keeps its items in arrival
     * order.
     */
    private TreeMap<String, ArrayList<Compito>> map = new TreeMap<>();
    private List<String> listaMaterie;
    private Context context;

    public CompitiExpandableAdapter(Context context, Compito[] compiti) {
        this.context = context;
        loadData(compiti);
        // Built once, after loading, so every entry is a key of map; getChild and getChildrenCount
        // rely on that.
        listaMaterie = new ArrayList<>(map.keySet());
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return map.get(listaMaterie.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Compito compito = (Compito) getChild(groupPosition, childPosition);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView compitoText = new TextView(context);
        compitoText.setTextAppearance(context, android.R.style.TextAppearance_Small);
        compitoText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        compitoText.setText(compito.getDescrizione());
        // Items not yet done are drawn in red and done ones in black.
        if (compito.getDone()) {
            compitoText.setTextColor(Color.BLACK);
        } else {
            compitoText.setTextColor(Color.RED);
        }
        compitoText.setSingleLine();

        linearLayout.addView(compitoText);
        linearLayout.setPadding(dpToPx(60), dpToPx(5), dpToPx(5), dpToPx(5));

        return linearLayout;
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
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return listaMaterie.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView materiaText = new TextView(context);
        materiaText.setText(listaMaterie.get(groupPosition));
        materiaText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        linearLayout.addView(materiaText);

        TextView quanti = new TextView(context);
        // The plural is used only for counts above one, so a group of 1 reads "1 compito presente"
        // and a group of 3 reads "3 compiti presenti".
        quanti.setText(getChildrenCount(groupPosition) + (getChildrenCount(groupPosition) > 1 ? " compiti presenti" : " compito presente"));
        quanti.setTextAppearance(context, android.R.style.TextAppearance_Small);
        linearLayout.addView(quanti);

        linearLayout.setPadding(dpToPx(55), dpToPx(5), dpToPx(5), dpToPx(5));

        return linearLayout;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Scales by the horizontal physical dpi over the 160 dpi baseline, then rounds. With an xdpi
     * of 320, a value of 60 becomes 120 pixels and 5 becomes 10.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = dp * (displayMetrics.xdpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    private void loadData(Compito[] compiti) {
        for (int i = 0; i < compiti.length; i++) {
            addObject(compiti[i]);
        }
    }

    /**
     * Creates the subject's list the first time that subject appears, then appends. Equal items
     * are therefore kept as separate children.
     */
    private void addObject(Compito compito) {
        if (!map.containsKey(compito.getMateria()))
            map.put(compito.getMateria(), new ArrayList<Compito>());
        map.get(compito.getMateria()).add(compito);
    }
}
