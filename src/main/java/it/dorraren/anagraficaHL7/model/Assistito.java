/*
 * Holds one patient's registry record as a mutable bean that extends Persona with identifiers,
 * contact numbers, team and STP data, a certification flag and two Indirizzo addresses. Each field
 * is set and read only through its own accessor pair, with no validation and no links between
 * fields. toString builds a text dump of a subset of these fields.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;
import java.util.Date;

public class Assistito extends Persona implements Serializable {

	/**
	 * Fixes the serialized form's version; changing it makes instances serialized under the old
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = 3737849027029379801L;
	private String tesseraSanitaria;
	private String codiceUsl;
	private String codiceRegionale;
	private String cittadinanza;
	private String areaAssistenza;
	private String areaResidenza;
	private String numeroTelefono1;
	private String numeroTelefono2;
	private String patientId;

	/**
	 * The team fields and dtScadenzaTeam are stored and read back but are not part of toString
	 * output.
	 */
	private String teamNumero;
	private String teamPin;
	private String teamIstituzione;

	/**
	 * stp and its two dates are kept independently; nothing here checks that dtInizioStp precedes
	 * dtScadenzaStp.
	 */
	private String stp;
	private Date dtScadenzaTeam;
	private Date dtScadenzaStp;
	private Date dtInizioStp;
	/**
	 * A primitive int, so a record never given a value reads as 0 rather than null.
	 */
	private int nCartella;

	/**
	 * Starts false for every new instance until setIsCertificato is called.
	 */
	private boolean isCertificato = false;
	
	/**
	 * Both addresses may be null; toString then prints the text null for each.
	 */
	private Indirizzo indirizzoResidenza;
	private Indirizzo indirizzoDomicilio;
	
	public String getTeamNumero() {
		return teamNumero;
	}
	public void setTeamNumero(String teamNumero) {
		this.teamNumero = teamNumero;
	}
	public String getTeamPin() {
		return teamPin;
	}
	public void setTeamPin(String teamPin) {
		this.teamPin = teamPin;
	}
	public String getTeamIstituzione() {
		return teamIstituzione;
	}
	public void setTeamIstituzione(String teamIstituzione) {
		this.teamIstituzione = teamIstituzione;
	}
	
	public Date getDtScadenzaTeam() {
		return dtScadenzaTeam;
	}
	public void setDtScadenzaTeam(Date dtScadenzaTeam) {
		this.dtScadenzaTeam = dtScadenzaTeam;
	}
	public Date getDtScadenzaStp() {
		return dtScadenzaStp;
	}
	public void setDtScadenzaStp(Date dtScadenzaStp) {
		this.dtScadenzaStp = dtScadenzaStp;
	}
	public Date getDtInizioStp() {
		return dtInizioStp;
	}
	public void setDtInizioStp(Date dtInizioStp) {
		this.dtInizioStp = dtInizioStp;
	}
	public String getTesseraSanitaria() {
		return tesseraSanitaria;
	}
	public void setTesseraSanitaria(String tesseraSanitaria) {
		this.tesseraSanitaria = tesseraSanitaria;
	}
	public String getCodiceUsl() {
		return codiceUsl;
	}
	public void setCodiceUsl(String codiceUsl) {
		this.codiceUsl = codiceUsl;
	}
	public String getCodiceRegionale() {
		return codiceRegionale;
	}
	public void setCodiceRegionale(String codiceRegionale) {
		this.codiceRegionale = codiceRegionale;
	}
	public String getCittadinanza() {
		return cittadinanza;
	}
	public void setCittadinanza(String cittadinanza) {
		this.cittadinanza = cittadinanza;
	}
	public String getAreaAssistenza() {
		return areaAssistenza;
	}
	/**
	 * The value passed in becomes areaAssistenza, which toString prints under the label
	 * areaDomicilio.
	 */
	public void setAreaAssistenza(String areaDomicilio) {
		this.areaAssistenza = areaDomicilio;
	}
	public String getAreaResidenza() {
		return areaResidenza;
	}
	public void setAreaResidenza(String areaResidenza) {
		this.areaResidenza = areaResidenza;
	}
	public String getNumeroTelefono1() {
		return numeroTelefono1;
	}
	public void setNumeroTelefono1(String numeroTelefono1) {
		this.numeroTelefono1 = numeroTelefono1;
	}
	public String getNumeroTelefono2() {
		return numeroTelefono2;
	}
	public void setNumeroTelefono2(String numeroTelefono2) {
		this.numeroTelefono2 = numeroTelefono2;
	}
	
	public Indirizzo getIndirizzoResidenza() {
		return indirizzoResidenza;
	}
	public void setIndirizzoResidenza(Indirizzo indirizzoResidenza) {
		this.indirizzoResidenza = indirizzoResidenza;
	}
	public Indirizzo getIndirizzoDomicilio() {
		return indirizzoDomicilio;
	}
	public void setIndirizzoDomicilio(Indirizzo indirizzoDomicilio) {
		this.indirizzoDomicilio = indirizzoDomicilio;
	}
	public String getPatientId() {
		return patientId;
	}
	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}
	public String getStp() {
		return stp;
	}
	public void setStp(String stp) {
		this.stp = stp;
	}
	public void setIsCertificato(boolean isCertificato) {
		this.isCertificato = isCertificato;
		
	}
	public boolean isCertificato(){
		return this.isCertificato;
	}
	public int getnCartella() {
		return nCartella;
	}
	public void setnCartella(int nCartella) {
		this.nCartella = nCartella;
	}
	/**
	 * Concatenates label-value pairs with no separator between them, so tesseraSanitaria A1 and
	 * codiceUsl B2 give tesseraSanitaria A1codiceUsl B2, and null fields print as null.
	 */
	public String toString() {
		// super.toString is not called, and the team, STP, date, nCartella and isCertificato
		// values are left out. The domicile address comes first, then the residence address, each
		// rendered by Indirizzo's own toString.
		return new StringBuilder("tesseraSanitaria ").append(this.tesseraSanitaria).toString()+
			new StringBuilder("codiceUsl ").append(this.codiceUsl).toString()+
			new StringBuilder("codiceRegionale ").append(this.codiceRegionale).toString()+
			new StringBuilder("cittadinanza ").append(this.cittadinanza).toString()+
			new StringBuilder("areaDomicilio ").append(this.areaAssistenza).toString()+
			new StringBuilder("areaResidenza ").append(this.areaResidenza).toString()+
			new StringBuilder("numeroTelefono1 ").append(this.numeroTelefono1).toString()+
			new StringBuilder("numeroTelefono2 ").append(this.numeroTelefono2).toString()+
			new StringBuilder("patientId ").append(this.patientId).toString()+
			this.indirizzoDomicilio+
			this.indirizzoResidenza;
	}
}
