/*
 * Describes a parent–teacher meeting offer: a general info text, a day, a time range, a teacher
 * and previous and next date strings, plus an array of bookable slots attached later. Each Slot is
 * an inner instance bound to its Colloquio, so getPadre leads from a slot back to its meeting, and
 * a StatoSlot value tags the state of each slot.
 */
package it.telvelix.mastercom.registroconnection;

public class Colloquio {
    private String generalInfo;
    private String giorno;
    private String intervalloOra;
    private String prof;
    private String prevData;
    private String nextData;
    private Slot[] slots;

    public Colloquio(String info, String giorno, String intervalloOra, String prof, String prevData, String nextData){
        // Every occurrence of a hyphen followed by a space is removed, so "- Aula 3 - piano"
        // becomes "Aula 3 piano"; a null info throws here.
        this.generalInfo = info.replaceAll("- ","");
        this.giorno = giorno;
        this.intervalloOra = intervalloOra;
        this.prof = prof;
        this.prevData = prevData;
        this.nextData = nextData;
        // Slots stay null until setSlots is called.
        this.slots=null;

    }

    public String getGeneralInfo() {
        return generalInfo;
    }

    public Slot[] getSlots() {
        return slots;
    }

    public String getGiorno() {
        return giorno;
    }

    public String getIntervalloOra() {
        return intervalloOra;
    }

    public String getProf() {
        return prof;
    }

    public String getPrevData() {
        return prevData;
    }

    public String getNextData() {
        return nextData;
    }

    public void setSlots(Slot[] slots) {
        // Slots may be set only once, so a second call after a non-null array throws
        // IllegalStateException. Passing null leaves the field null, so a later call is still
        // accepted.
        if(this.slots!=null){
            throw new IllegalStateException("Non si possono settare due volte gli slots!");
        }
        this.slots = slots;
    }

    /**
     * The class is non-static, so a Slot can only be created through an existing Colloquio
     * instance.
     */
    public class Slot {
        private String id;
        private String nome;
        private StatoSlot statoSlot;

        public Slot(String id,String nome, StatoSlot status){
            this.id=id;
            this.nome=nome;
            this.statoSlot=status;
        }

        public String getId(){
            return id;
        }

        public StatoSlot getStatoSlot() {
            return statoSlot;
        }

        public String getNome(){return nome;}

        public Colloquio getPadre(){
            return Colloquio.this;
        }
    }

    public enum StatoSlot{
        VERDE,
        ROSSO,
        GRIGIO,
        PRENOTATOME,
        USOINTERNO_PRENOTATO
    }
}
