/*
 * Shows an array of Voto marks in a RecyclerView, one row per mark with its date and value. The
 * votiRossi flag given to the constructor decides whether failing marks are drawn in red.
 */
package it.telvelix.galileicrema;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Voto;

import java.text.SimpleDateFormat;

public class SubVotiAdapter extends RecyclerView.Adapter<SubVotiAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    private Voto[] data;
    private boolean votiRossi;

    public SubVotiAdapter(Voto[] data, boolean votiRossi){
        this.data = data;
        this.votiRossi = votiRossi;
    }

    @Override
    public SubVotiAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.voti_no_card_content, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final TextView txtVoto = viewHolder.view.findViewById(R.id.voti_card_content_voto);
        TextView txtData = viewHolder.view.findViewById(R.id.voti_card_content_data);

        // A new formatter is built on each bind and prints a two-digit day, a two-digit month and
        // a four-digit year, separated by slashes.
        txtData.setText(new SimpleDateFormat("dd/MM/yyyy").format(data[position].getData()));

        String voto = data[position].getVotoString();
        // Marks whose isFamedia is false get a trailing asterisk, so "7" becomes "7*".
        if(!data[position].isFamedia())
            voto += "*";
        txtVoto.setText(voto);

        // A mark below 6 turns red only when votiRossi is set, so 5.5 is red and 6 is black.
        // Setting black in the other branch keeps recycled rows from staying red.
        if(votiRossi && data[position].getMark()<6){
            txtVoto.setTextColor(Color.RED);
        }else{
            txtVoto.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return data.length;
    }
}
