/*
 * Holds one communication's seven values, set once by the constructor and read back through
 * getters; there are no setters and no validation.
 */
package it.telvelix.galileicrema;

import java.util.Date;

public class Comunicazione {
	
	private int nprotocollo;
	private int anno;
	private String titolo;
	private String file;
	private String oggetto;
	private String chi;
	private Date data;
	
	/**
	 * ComunicazioLoader passes the Collegamento text as file, and data is the Data text parsed
	 * with the pattern yyyy-MM-dd'T'HH:mm:ss.
	 */
	public Comunicazione(int nprotocollo, int anno, String titolo,
			String file, String oggetto, String chi, Date data) {
		super();
		this.nprotocollo = nprotocollo;
		this.anno = anno;
		this.titolo = titolo;
		this.file = file;
		this.oggetto = oggetto;
		this.chi = chi;
		this.data = data;
	}
	public int getNprotocollo() {
		return nprotocollo;
	}
	public int getAnno() {
		return anno;
	}
	public String getTitolo() {
		return titolo;
	}
	public String getFile() {
		return file;
	}
	public String getOggetto() {
		return oggetto;
	}
	public String getChi() {
		return chi;
	}
	/**
	 * Returns the stored Date instance itself, not a copy.
	 */
	public Date getData() {
		return data;
	}
	
}
