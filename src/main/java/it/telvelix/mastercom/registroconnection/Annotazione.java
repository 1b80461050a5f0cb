/*
 * Holds one annotation read from the register: a date, a description, a subject and notes, all
 * fixed at construction.
 */
package it.telvelix.mastercom.registroconnection;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Annotazione {
    private Date data;
    private String descrizione;
    private String materia;
    private String note;

    public Annotazione(String dataString, String desc, String mat, String notes)
    {
        materia = mat;
        descrizione = desc;
        note = notes;

        // The date text must be day-month-year separated by hyphens and is parsed with the Italian
        // locale. On a ParseException the error is logged and data stays null, so getData can
        // return null.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALY);
        try {data=fmt.parse(dataString);}
        catch (ParseException e){ Log.e("Voto","Unsupported data: "+dataString);}

    }

    public Date getData()
    {
        return  data;
    }

    public String getMateria()
    {
        return materia;
    }

    public String getDescrizione()
    {
        return descrizione;
    }

    public String getNote()
    {
        return note;
    }
}
