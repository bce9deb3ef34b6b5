/*
 * Serializable bean of nine optional fields used as patient search criteria. None of the setters
 * checks or normalises its input, so any field may be null or empty. Which fields take part in a
 * query is decided by the code that reads the bean.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;
import java.sql.Date;

public class QueryFilter implements Serializable {

	private static final long serialVersionUID = 8817046125394602285L;
	private String idRegionale;
	private String codiceFiscale;
	private String cognome;
	private String nome;
	private String sesso;
	/**
	 * Unlike Esenzione, this field is a java.sql.Date, so a caller holding a java.util.Date must
	 * convert it first, for instance with new java.sql.Date(d.getTime()).
	 */
	private Date dataNascita;
	private String comuneNascita;
	private String comuneResidenza;
	private String tesseraSanitaria;

	public String getIdRegionale() {
		return idRegionale;
	}

	public void setIdRegionale(String idRegionale) {
		this.idRegionale = idRegionale;
	}

	public String getCodiceFiscale() {
		return codiceFiscale;
	}

	public void setCodiceFiscale(String codiceFiscale) {
		this.codiceFiscale = codiceFiscale;
	}

	public String getCognome() {
		return cognome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getSesso() {
		return sesso;
	}

	public void setSesso(String sesso) {
		this.sesso = sesso;
	}

	public Date getDataNascita() {
		return dataNascita;
	}

	public void setDataNascita(Date dataNascita) {
		this.dataNascita = dataNascita;
	}

	public String getComuneNascita() {
		return comuneNascita;
	}

	public void setComuneNascita(String comuneNascita) {
		this.comuneNascita = comuneNascita;
	}

	public String getComuneResidenza() {
		return comuneResidenza;
	}

	public void setComuneResidenza(String comuneResidenza) {
		this.comuneResidenza = comuneResidenza;
	}

	public String getTesseraSanitaria() {
		return tesseraSanitaria;
	}

	public void setTesseraSanitaria(String tesseraSanitaria) {
		this.tesseraSanitaria = tesseraSanitaria;
	}

	/**
	 * Uses the same format as the other beans, with labels and values run together and no
	 * separators. Because java.sql.Date prints as yyyy-mm-dd, a filter with cognome X and a birth
	 * date yields ...cognome Xnome nullsesso nulldataNascita 1980-05-01comuneNascita null...
	 */
	public String toString(){
		return new StringBuilder("idRegionale ").append(this.idRegionale).toString()+
			new StringBuilder("codiceFiscale ").append(this.codiceFiscale).toString()+
			new StringBuilder("cognome ").append(this.cognome).toString()+
			new StringBuilder("nome ").append(this.nome).toString()+
			new StringBuilder("sesso ").append(this.sesso).toString()+
			new StringBuilder("dataNascita ").append(this.dataNascita).toString()+
			new StringBuilder("comuneNascita ").append(this.comuneNascita).toString()+
			new StringBuilder("comuneResidenza ").append(this.comuneResidenza).toString()+
			new StringBuilder("tesseraSanitaria ").append(this.tesseraSanitaria).toString();
	}
	
}
