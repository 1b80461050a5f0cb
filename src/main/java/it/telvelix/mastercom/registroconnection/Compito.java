/*
 * Holds one homework entry: a subject, a description, a date, a done flag and a hash string that
 * identifies the entry. The hash is computed by Utils.calculateHash from the subject, the
 * description and the raw date text joined together.
 */
package it.telvelix.mastercom.registroconnection;

import android.util.Log;

import it.telvelix.galileicrema.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Compito {
    String descrizione;
    private String materia;
    private Date data;
    /**
     * Package-visible, and false until setDone is called.
     */
    boolean done;
    private String hashCode;

    Compito(String materia, String desc, String dataString)
    {
        descrizione = desc;
        this.materia = materia;

        hashCode = Utils.calculateHash(materia+desc+dataString);

        // Expects day-month-year with hyphens in the Italian locale. Unlike the other record
        // types, an unparsable date falls back to the current time, so getData does not return
        // null after a failed parse.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALY);
        try {data=fmt.parse(dataString);}
        catch (ParseException e){ Log.e("Data Parser","Unsupported data: "+dataString); data = new Date();}
    }

    public String getDescrizione()
    {
        return descrizione;
    }

    public String getMateria()
    {
        return materia;
    }

    public Date getData()
    {
        return data;
    }

    public boolean getDone()
    {
        return done;
    }

    public void setDone(boolean val)
    {
        done = val;
    }

    public String getHash(){
        return hashCode;
    }

    @Override
    public int hashCode() {
        // Any call throws, so a Compito cannot serve as a key in hash-based collections; getHash
        // supplies the identifier instead.
        throw new UnsupportedOperationException();
    }
}
