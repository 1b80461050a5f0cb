/*
 * Wraps a MastercomRegisterConnection so that its blocking downloads run on background threads and
 * answer callbacks. For grades, events, homework, absences and annotations, a request adds its
 * callback to that kind's list under its lock and starts a worker if none is running. The worker
 * downloads the data, calls every queued callback and empties the list. Events, homework, absences
 * and annotations are cached after a non-null download, while grades are fetched anew for each
 * request that finds no worker running. The student name comes from a login thread watched by a
 * polling waiter, and the meeting methods call the connection directly.
 */
package it.telvelix.mastercom.registroconnection;

import android.util.Log;

import java.util.ArrayList;

public class MastercomRegistroBridge {


    public interface onVotiOttenutiInterface{
        void onVotiOttenuti(Voto[] votiOttenuti);
    }
    /**
     * Holds the callbacks waiting for the running grade download; it is read and cleared only
     * while votiLock is held.
     */
    private ArrayList<onVotiOttenutiInterface> votiList = new ArrayList<onVotiOttenutiInterface>();

    public interface onEventiOttenutiInterface{
        void onEventiOttenuti(Evento[] eventiOttenuti);
    }
    private ArrayList<onEventiOttenutiInterface> eventList = new ArrayList<onEventiOttenutiInterface>();

    public interface onCompitiOttenutiInterface{
        void onCompitiOttenuti(Compito[] compitiOttenuti);
    }
    private ArrayList<onCompitiOttenutiInterface> compitiList =  new ArrayList<onCompitiOttenutiInterface>();

    public interface onAssenzeOttenutiInterface{
        void onAssenzeOttenuti(Assenza[] assenzeOttenute);
    }
    private ArrayList<onAssenzeOttenutiInterface> assenzeList = new ArrayList<onAssenzeOttenutiInterface>();

    public interface onAnnotazioniOttenutiInterface{
        void onAnnotazioniOttenuti(Annotazione[] annotazioniOttenute);
    }
    private ArrayList<onAnnotazioniOttenutiInterface> annotazioniList = new ArrayList<onAnnotazioniOttenutiInterface>();

    public interface onColloquiOttenutiInterface{
        void onColloquiOttenuti(Colloquio[] colloquiOttenuti);
    }
    private ArrayList<onColloquiOttenutiInterface> colloquiList = new ArrayList<onColloquiOttenutiInterface>();


    public interface onNomeOttenutoInterface{
        void onNomeOttenuto(String nome);
    }



    /**
     * Written by ThreadNome and read by ThreadNomeWaiter after the waiter sees that thread finish.
     */
    private String nome;
    /**
     * Null until the first non-null download of each kind. Nothing here resets these caches, so
     * once filled they are served for the life of the bridge.
     */
    private Evento[] cacheEventi;
    private Compito[] cacheCompiti;
    private Assenza[] cacheAssenze;
    private Annotazione[] cacheAnnotazioni;

    /**
     * A null field means no worker of that kind exists; the queue workers set their own field back
     * to null when done.
     */
    private Thread threadVoto;
    private Thread threadEventi;
    private Thread threadCompiti;
    private Thread threadAssenze;
    private Thread threadAnnotazioni;
    private Thread threadNome;
    private Thread threadColloqui;

    /**
     * One lock per data kind guards its callback list and its thread field.
     */
    private final Object votiLock = new Object();
    private final Object eventLock = new Object();
    private final Object compitiLock = new Object();
    private final Object assenzeLock = new Object();
    private final Object annotazioniLock = new Object();
    private final Object colloquiLock = new Object();




    private MastercomRegisterConnection mastercomRegisterConnection;

    /**
     * The user name, password, session id and student-selection callback are passed to the
     * connection that this bridge uses for all downloads.
     */
    public MastercomRegistroBridge(String user,String pass,String sessionId, MastercomRegisterConnection.SelectStudentInterface callback)
    {

        mastercomRegisterConnection =
                new MastercomRegisterConnection(user,pass,sessionId, callback);
    }

    public String getSessionId(){
        return mastercomRegisterConnection.getSessionId();
    }

    /**
     * Grades have no cache, so every request that finds no live worker triggers a new download.
     * Callbacks run on the worker thread, not on the caller's thread.
     */
    public void getVoti(onVotiOttenutiInterface callback){
        synchronized (votiLock) {
            votiList.add(callback);
            // Checked under the lock: the download thread lets go of its reference there, so
            // a callback queued after the queue was answered starts a new download.
            if(threadVoto==null || !threadVoto.isAlive()){
                threadVoto = new ThreadVoto();
                threadVoto.start();
            }
        }

    }

    private class ThreadVoto extends Thread
    {
        public void run()
        {
            Log.i("ThreadVoto", "Download thread partito!");
            // The download runs outside the lock, so new requests can still join the queue while
            // it is in progress and will receive this result.
            Voto[] voti = mastercomRegisterConnection.getMarks();
            // Callbacks are invoked while votiLock is held, so a getVoti call from another thread
            // waits until every callback has returned.
            synchronized (votiLock) {
                for (onVotiOttenutiInterface cb : votiList) {
                    cb.onVotiOttenuti(voti);
                }
                votiList.clear();
                // The field is cleared under the same lock as the list, so the next request starts
                // a fresh download instead of waiting on a finished thread.
                threadVoto = null;
            }
        }
    }

    /**
     * Every call starts its own waiter. Each call also starts a new login thread whenever the
     * previous one has finished, so repeated calls made after completion log in again.
     */
    public void getLoginName(onNomeOttenutoInterface callback){

        if(threadNome==null || !threadNome.isAlive()){
            threadNome = new ThreadNome();
            threadNome.start();
        }

        // The waiter polls threadNome, so it has to start after the field is assigned above.
        ThreadNomeWaiter threadNomeWaiter = new ThreadNomeWaiter(callback);
        threadNomeWaiter.start();

    }

    // Polls until the login thread has finished, then hands the name to the caller
    private class ThreadNomeWaiter extends Thread{
        private onNomeOttenutoInterface callerInterface;
        public ThreadNomeWaiter(onNomeOttenutoInterface callerInterface){
            this.callerInterface=callerInterface;
        }
        public void run(){
            Log.i("ThreadNomeWaiter", "Waiter thread partito!");
            // Checks every 100 ms. An interrupt only cuts a sleep short, and the loop keeps going.
            while(true) {
                try {
                    Thread.sleep(100);
                }catch (InterruptedException e){

                }
                // Reads the field on each pass, so the waiter follows whichever login thread was
                // stored last.
                if(!threadNome.isAlive()){
                    break;
                }
            }

            // The name is delivered on the waiter thread and is whatever ThreadNome stored.
            callerInterface.onNomeOttenuto(nome);
            super.run();
        }
    }

    private class ThreadNome extends Thread{
        public void run(){
            Log.i("ThreadNome", "Download thread partito!");

            // Login comes first; the name is read from the connection only after doLogin returns.
            mastercomRegisterConnection.doLogin();
            nome = mastercomRegisterConnection.getStudentName();

            super.run();
        }
    }

    /**
     * A cached result is handed back immediately on the calling thread; otherwise the callback is
     * called later on the download thread.
     */
    public void getEventi(onEventiOttenutiInterface callback){
        if(cacheEventi!=null){
            callback.onEventiOttenuti(cacheEventi);
            return;
        }
        synchronized (eventLock) {
            eventList.add(callback);
            // Checked under the lock: the download thread lets go of its reference there, so
            // a callback queued after the queue was answered starts a new download.
            if(threadEventi==null || !threadEventi.isAlive()){
                threadEventi = new ThreadEventi();
                threadEventi.start();
            }
        }
    }

    private class ThreadEventi extends Thread
    {
        public void run()
        {
            Log.i("ThreadEventi", "Download thread partito!");
            // Written before the lock is taken, so once this value is non-null a getEventi call
            // that reaches the cache check is answered directly and is not queued.
            cacheEventi = mastercomRegisterConnection.getEvents();
            synchronized (eventLock) {
                for (onEventiOttenutiInterface cb : eventList) {
                    cb.onEventiOttenuti(cacheEventi);
                }
                eventList.clear();
                threadEventi = null;
            }
        }
    }

    /**
     * Same flow as getEventi: cached homework is returned at once, and otherwise the request joins
     * the queue for ThreadCompiti.
     */
    public void getCompiti(onCompitiOttenutiInterface callback){
        if(cacheCompiti!=null){
            callback.onCompitiOttenuti(cacheCompiti);
            return;
        }
        synchronized (compitiLock) {
            compitiList.add(callback);
            // Checked under the lock: the download thread lets go of its reference there, so
            // a callback queued after the queue was answered starts a new download.
            if(threadCompiti==null || !threadCompiti.isAlive()){
                threadCompiti = new ThreadCompiti();
                threadCompiti.start();
            }
        }
    }

    private class ThreadCompiti extends Thread
    {
        public void run()
        {
            Log.i("ThreadCompiti", "Download thread partito!");
            // If the connection returns null, the cache stays null and the next request downloads
            // again.
            cacheCompiti = mastercomRegisterConnection.getCompiti();
            synchronized (compitiLock) {
                for (onCompitiOttenutiInterface cb : compitiList) {
                    cb.onCompitiOttenuti(cacheCompiti);
                }
                compitiList.clear();
                threadCompiti = null;
            }
        }
    }

    /**
     * Same cache-then-queue flow; a cache hit also logs a debug line.
     */
    public void getAssenze(onAssenzeOttenutiInterface callback){
        if(cacheAssenze!=null){
            callback.onAssenzeOttenuti(cacheAssenze);
            Log.d("","Assenze già cachate");
            return;
        }
        synchronized (assenzeLock) {
            assenzeList.add(callback);
            // Checked under the lock: the download thread lets go of its reference there, so
            // a callback queued after the queue was answered starts a new download.
            if(threadAssenze==null || !threadAssenze.isAlive()){
                threadAssenze = new ThreadAssenze();
                threadAssenze.start();
            }
        }
    }

    private class ThreadAssenze extends Thread
    {
        public void run()
        {
            Log.i("ThreadAssenze", "Download thread partito!");
            // Stored before the queued callbacks run, so later requests find the result in the
            // cache.
            cacheAssenze = mastercomRegisterConnection.getAssenze();
            synchronized (assenzeLock) {
                for (onAssenzeOttenutiInterface cb : assenzeList) {
                    cb.onAssenzeOttenuti(cacheAssenze);
                }
                assenzeList.clear();
                threadAssenze = null;
            }
        }
    }

    /**
     * Same flow for annotations, answered from cacheAnnotazioni once it is filled.
     */
    public void getAnnotazioni(onAnnotazioniOttenutiInterface callback){
        if(cacheAnnotazioni!=null){
            callback.onAnnotazioniOttenuti(cacheAnnotazioni);
            Log.d("getAnnotazioni","Annotazioni già cachate");
            return;
        }
        synchronized (annotazioniLock) {
            annotazioniList.add(callback);
            // Checked under the lock: the download thread lets go of its reference there, so
            // a callback queued after the queue was answered starts a new download.
            if(threadAnnotazioni==null || !threadAnnotazioni.isAlive()){
                threadAnnotazioni = new ThreadAnnotazioni();
                threadAnnotazioni.start();
            }
        }
    }

    private class ThreadAnnotazioni extends Thread
    {
        public void run()
        {
            Log.i("ThreadAnnotazioni", "Download thread partito!");
            // A null result leaves the cache empty, and the next request then downloads again.
            cacheAnnotazioni = mastercomRegisterConnection.getAnnotations();
            synchronized (annotazioniLock) {
                for (onAnnotazioniOttenutiInterface cb : annotazioniList) {
                    cb.onAnnotazioniOttenuti(cacheAnnotazioni);
                }
                annotazioniList.clear();
                threadAnnotazioni = null;
            }
        }
    }


    /**
     * Blocks the calling thread until the connection returns and uses no thread, queue or cache.
     * The date string is passed through unchanged.
     */
    public Colloquio[] getColloqui(String date){

        return mastercomRegisterConnection.getColloqui(date);

    }


    /**
     * Forwards the slot id and action to the connection and returns its outcome on the calling
     * thread.
     */
    public boolean prenotaColloquio(String slotID,
             MastercomRegisterConnection.ColloquioAction action){

        return mastercomRegisterConnection.prenotaColloquio(slotID,action);
    }


    /**
     * Asks the connection for the booked slots synchronously, with no caching.
     */
    public Colloquio.Slot[] getColloquiPrenotati(){


        return mastercomRegisterConnection.getColloquiPrenotati();
    }

}
