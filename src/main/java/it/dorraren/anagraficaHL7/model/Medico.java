/*
 * Holds a doctor record on top of the inherited Persona fields. It adds two code strings, a type
 * string, and an assignment date and a revocation date, all set and read through plain accessors
 * with no validation.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;
import java.util.Date;

public class Medico extends Persona implements Serializable {

	private static final long serialVersionUID = 4130000714722774023L;
	private String codice;
	private String codiceRegionale;
	private String tipo;
	/**
	 * Both dates are kept as the same Date references passed to the setters and are returned as
	 * they are.
	 */
	private Date dataAssegnazione;
	private Date dataRevoca;

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public String getCodiceRegionale() {
		return codiceRegionale;
	}

	public void setCodiceRegionale(String codiceRegionale) {
		this.codiceRegionale = codiceRegionale;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Date getDataAssegnazione() {
		return dataAssegnazione;
	}

	public void setDataAssegnazione(Date dataAssegnazione) {
		this.dataAssegnazione = dataAssegnazione;
	}

	public Date getDataRevoca() {
		return dataRevoca;
	}

	public void setDataRevoca(Date dataRevoca) {
		this.dataRevoca = dataRevoca;
	}

	/**
	 * Prints only this class's five fields, not the inherited ones. Each label runs straight into
	 * its value with no separator between pairs, and an unset field prints as null.
	 */
	public String toString(){
		return new StringBuilder("codice ").append(this.codice).toString()+
			new StringBuilder("codiceRegionale ").append(this.codiceRegionale).toString()+
			new StringBuilder("tipo ").append(this.tipo).toString()+
			new StringBuilder("dataAssegnazione ").append(this.dataAssegnazione).toString()+
			new StringBuilder("dataRevoca ").append(this.dataRevoca).toString();
	}
	
}
