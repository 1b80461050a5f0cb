/*
 * Holds one school mark built from text: a dd-MM-yyyy date, a mark string such as "7+ (Scritto)",
 * a subject and a note. The constructor splits the mark string into a numeric value, a '+' or '-'
 * modifier and a type code, logging any part it cannot parse and leaving that field at its Java
 * default. Getters return the parsed parts, getVotoString rebuilds a display text, and getHash
 * caches a digest of the fields.
 */
package it.telvelix.mastercom.registroconnection;

import android.util.Log;

import it.telvelix.galileicrema.Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Voto implements Serializable {

    private static final long serialVersionUID = -4435626849913308198L;

    public final static short TYPE_ORALE = 0;
    public final static short TYPE_SCRITTO = 1;
    public final static short TYPE_PRATICO = 2;
    public final static short TYPE_UNKNOWN = -1;

    private Date data;
    private short type;
    private float voto;
    private String materia;
    private String note;
    private boolean famedia;
    /**
     * Caches the getHash result; this is separate from Object.hashCode, which is not overridden.
     */
    private String hashCode;

    /**
     * A space means no modifier, and that space still ends up in getVotoString and toString
     * output.
     */
    private char modifier=' ';

    public Voto(String data, String voto, String materia, String note) {
        SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy", Locale.ITALY);
        try {
            this.data = sdf.parse(data);
        } catch (ParseException e) {
            Log.e("Voto","Unsupported data: "+data);
        }
        this.materia = materia;

        // Expected format: "<mark>[+|-] (<type>)"
        String parts[]=voto.split(" ");
        // Splitting on single spaces needs exactly mark plus type, so extra spaces or a missing
        // type skip mark, modifier and type together.
        if(parts.length!=2){
            Log.e("Voto","Failed parsing mark: "+voto);
        }else{
            // '+' is checked before '-', and replace strips every occurrence, so "6-" gives
            // modifier '-' and value 6.0.
            if(parts[0].contains("+")){
                modifier='+';
                parts[0]=parts[0].replace("+","");
            }else if(parts[0].contains("-")){
                modifier='-';
                parts[0]=parts[0].replace("-","");
            }

            try {
                this.voto = Float.parseFloat(parts[0]);
            } catch (NumberFormatException e) {
                Log.e("Voto","Voto non valido: " + parts[0]);
            }

            if("(Scritto)".equalsIgnoreCase(parts[1])){
                this.type=TYPE_SCRITTO;
            }else if("(Orale)".equalsIgnoreCase(parts[1])){
                this.type=TYPE_ORALE;
            }else if("(Pratico)".equalsIgnoreCase(parts[1])){
                this.type=TYPE_PRATICO;
            }else{
                this.type=TYPE_UNKNOWN;
                Log.e("Voto","Tipo voto non implementato: "+parts[1]);
            }
        }
        this.note = note;
    }

    public float getMark(){
        return voto;
    }

    public String getVotoString() {
        // Whole marks print without decimals: 7.5 gives 7.5*10%10 = 5, so "7.5"; 7.0 gives "7";
        // the modifier is then appended.
        String votoStr=(voto*10%10!=0)?Float.toString(voto):Integer.toString((int)voto);
        votoStr+=modifier;
        return votoStr;
    }

    public String getMateria() {
        return materia;
    }

    public short getType() {
        return type;
    }

    public Date getData() {
        return data;
    }

    public String getNote() {
        return note;
    }

    public boolean isFamedia() {
        return famedia;
    }

    public void setFamedia(boolean famedia) {
        this.famedia = famedia;
    }

    public String getHash(){
        if(hashCode==null){
            // Computed once and cached. The inputs are never reassigned after construction, and
            // famedia is not part of them.
            // An unparsed (null) date reads as "null".
            this.hashCode= Utils.calculateHash(voto+String.valueOf(data)+this.type+materia+note+modifier);
        }
        return this.hashCode;
    }

    @Override
    public String toString() {
        return "["+this.voto+this.modifier+"@"+this.materia+"@"+this.data+"]";
    }

    @Override
    public boolean equals(Object obj) {
        // The exact class must match, so subclasses never compare equal.
        if(obj.getClass()!= Voto.class){
            return false;
        }
        Voto vo=(Voto)obj;
        // Note and modifier are not compared, so "7+" and "7-" with the same subject, date and
        // type are equal.
        return (vo.getMark()==this.getMark() && vo.getMateria().equals(this.getMateria()) && (vo.getData()==null ? this.getData()==null : vo.getData().equals(this.getData())) && vo.getType()==this.getType());
    }

    public float getModifierValue(){
        // Maps '+' to 0.25 and '-' to -0.25; the space default gives 0.
        switch (modifier) {
            case '+':
                return 0.25f;
            case '-':
                return -0.25f;
            default:
                return 0;
        }
    }
}
