package it.telvelix.mastercom.registroconnection;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Evento {
    String name;
    Date data;

    public Evento(String dataString, String names){
        // The date must be dd-MM-yyyy in the default locale. On a parse failure data stays null.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
        try {data=fmt.parse(dataString);}
        catch (ParseException e){ Log.e("Data Parser","Unsupported data: "+dataString);}
        name = names;
    }

    public String getName(){
        return name;
    }

    public Date getDate()
    {
        return data;
    }

    public String toString(){

        return String.valueOf(data)  +" --> "+name;
    }
}
