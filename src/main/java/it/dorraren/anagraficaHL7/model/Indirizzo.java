/*
 * Serializable bean of five address strings, each with a plain getter and setter and no validation
 * or normalisation.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;

public class Indirizzo implements Serializable {

	/**
	 * Fixed so that serialized instances stay compatible while the fields keep their names and
	 * types.
	 */
	private static final long serialVersionUID = 6529741870383260713L;
	private String via;
	private String civico;
	private String comune;
	private String provincia;
	private String cap;

	public String getVia() {
		return via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public String getCivico() {
		return civico;
	}

	public void setCivico(String civico) {
		this.civico = civico;
	}

	public String getComune() {
		return comune;
	}

	public void setComune(String comune) {
		this.comune = comune;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getCap() {
		return cap;
	}

	public void setCap(String cap) {
		this.cap = cap;
	}

	/**
	 * Concatenates each label with its value and puts no separator between fields, and unset
	 * fields print as null, so via X alone gives via Xcivico nullcomune nullprovincia nullcap
	 * null.
	 */
	public String toString(){
		return new StringBuilder("via ").append(this.via).toString()+
			new StringBuilder("civico ").append(this.civico).toString()+
			new StringBuilder("comune ").append(this.comune).toString()+
			new StringBuilder("provincia ").append(this.provincia).toString()+
			new StringBuilder("cap ").append(this.cap).toString();
	}
	
}
