/*
 * Holds one absence record: its date, a short code and a long description, all set once in the
 * constructor.
 */
package it.telvelix.mastercom.registroconnection;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Assenza {
    private Date data;
    private String codice;
    private String nomeLungo;

    public Assenza(String dataString, String codassenza, String nomelungoassenza)
    {
        // Expects slash-separated day/month/year in the device's default locale; text that fails
        // to parse leaves data null.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        try {data=fmt.parse(dataString);}
        catch (ParseException e){ Log.e("Data parser","Unsupported data: "+dataString);}
        nomeLungo = nomelungoassenza;
        codice = codassenza;
    }

    public Date getData()
    {
        return data;
    }

    public String getCodice()
    {
        return codice;
    }

    public String getDefinizione(){return nomeLungo;}

    /**
     * For code A and description Assenza the result has the form [A@<Date.toString()>->Assenza],
     * with null printed in place of the date when it did not parse.
     */
    public String toString(){
        return "["+codice+"@"+data+"->"+nomeLungo+"]";
    }
}
