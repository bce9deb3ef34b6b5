/*
 * A serializable base record of personal data: surname, name, birthplace code and description,
 * sex, tax code, and birth and death dates. Each field is read and written through a plain getter
 * and setter, with no checks. Medico extends it to add its own fields.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;
import java.util.Date;

public class Persona implements Serializable {

	private static final long serialVersionUID = 5814698037736271489L;
	private String cognome;
	private String nome;
	private String comuneNascita;
	/**
	 * Set separately from comuneNascita; neither value is derived from the other.
	 */
	private String desComuneNascita;
	private String sesso;
	private String codiceFiscale;
	
	/**
	 * Either date may stay null, and nothing here checks that dataDecesso comes after dataNascita.
	 */
	private Date dataNascita;
	private Date dataDecesso;
	
	public Date getDataNascita() {
		return dataNascita;
	}
	public void setDataNascita(Date dataNascita) {
		this.dataNascita = dataNascita;
	}
	
	public Date getDataDecesso() {
		return dataDecesso;
	}
	public void setDataDecesso(Date dataDecesso) {
		this.dataDecesso = dataDecesso;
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
	public String getComuneNascita() {
		return comuneNascita;
	}
	public void setComuneNascita(String comuneNascita) {
		this.comuneNascita = comuneNascita;
	}
	public String getSesso() {
		return sesso;
	}
	public void setSesso(String sesso) {
		this.sesso = sesso;
	}
	public String getCodiceFiscale() {
		return codiceFiscale;
	}
	public void setCodiceFiscale(String codiceFiscale) {
		this.codiceFiscale = codiceFiscale;
	}
	public String getDesComuneNascita() {
		return desComuneNascita;
	}
	public void setDesComuneNascita(String desComuneNascita) {
		this.desComuneNascita = desComuneNascita;
	}
	/**
	 * Prints seven of the eight fields as label-value pairs and leaves out desComuneNascita. The
	 * pairs run together, so cognome X and nome Y give "cognome Xnome Y…", and unset fields print
	 * as null.
	 */
	public String toString(){
		return new StringBuilder("cognome ").append(this.cognome).toString()+
			new StringBuilder("nome ").append(this.nome).toString()+
			new StringBuilder("comuneNascita ").append(this.comuneNascita).toString()+
			new StringBuilder("sesso ").append(this.sesso).toString()+
			new StringBuilder("codiceFiscale ").append(this.codiceFiscale).toString()+
			new StringBuilder("dataNascita ").append(this.dataNascita).toString()+
			new StringBuilder("dataDecesso ").append(this.dataDecesso).toString();
	}
}
