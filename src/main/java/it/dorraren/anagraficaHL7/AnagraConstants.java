/*
 * Collects the fixed strings shared by the HL7 lookup code. Most are dotted key names ending in
 * .xpath, grouped for the patient (assistito), the assigned doctor (medico) and the exemptions
 * (esenzioni). The rest are a few HL7 values, two complete XPath expressions and some text labels.
 * Nothing here is computed, so any code comparing against these strings must match them character
 * for character.
 */
package it.dorraren.anagraficaHL7;

/**
 * Has only public static final String fields and no methods. These are compile-time constants,
 * which Java inlines into each caller, so changing a value means recompiling the code that uses
 * it, not just this class.
 */
public class AnagraConstants {
	
	// Richiesta Cognome e Nome
	public static final String KEY_ASSISTITO_COGNOME= "assistito.cognome.xpath" ;
	public static final String KEY_ASSITITO_NOME= "assistito.nome.xpath" ;
	public static final String KEY_ASSISTITO_DATA_NASCITA= "assistito.datanascita.xpath" ;
	public static final String KEY_ASSISTITO_DATA_DECESSO= "assistito.data.decesso.xpath" ;
	public static final String KEY_ASSISTITO_COMUNE_NASCITA= "assistito.comune.nascita.xpath" ;
	public static final String KEY_ASSISTITO_DES_COMUNE_NASCITA= "assistito.comune.nascita.des.xpath" ;
	public static final String KEY_ASSISTITO_SESSO= "assistito.sesso.xpath" ;
	public static final String KEY_ASSISTITO_CODICE_FISCALE= "assistito.codice.fiscale.xpath" ;
	public static final String KEY_ASSISTITO_TESSERA_SANITARIA= "assistito.tessera.sanitaria.xpath" ;
	public static final String KEY_ASSISTITO_CODICE_REGIONALE= "assistito.codice.regionale.xpath" ;
	/**
	 * The held string names the usl code, not the constant's own name, so a properties entry for
	 * it must use the key assistito.codice.usl.xpath.
	 */
	public static final String KEY_ASSISTITO_CHIAVE_EXT= "assistito.codice.usl.xpath" ;
	public static final String KEY_ASSISTITO_CODICE_USL_TMP= "assistito.codice.usl.tmp.xpath" ;
	public static final String KEY_ASSISTITO_CITTADINANZA= "assistito.cittadinanza.xpath" ;
	public static final String KEY_ASSISTITO_AREA_RESIDENZA= "assistito.area.residenza.xpath";
	/**
	 * Likewise, the held string says domicilio, so the matching entry key is
	 * assistito.area.domicilio.xpath.
	 */
	public static final String KEY_ASSISTITO_AREA_ASSISTENZA= "assistito.area.domicilio.xpath";
	public static final String KEY_ASSISTITO_TELEFONO1= "assistito.telefono1.xpath";
	public static final String KEY_ASSISTITO_TELEFONO2= "assistito.telefono2.xpath";
	public static final String KEY_ASSISTITO_DOMICILIO_VIA= "assistito.domicilio.via.xpath";
	public static final String KEY_ASSISTITO_DOMICILIO_CIVICO= "assistito.domicilio.civico.xpath";
	public static final String KEY_ASSISTITO_DOMICILIO_COMUNE= "assistito.domicilio.comune.xpath";
	public static final String KEY_ASSISTITO_DOMICILIO_PROV= "assistito.domicilio.provincia.xpath";
	public static final String KEY_ASSISTITO_DOMICILIO_CAP= "assistito.domicilio.cap.xpath";
	public static final String KEY_ASSISTITO_PATIENT_ID= "assistito.patient.id.xpath";
	public static final String KEY_ASSISTITO_RESIDENZA_VIA= "assistito.residenza.via.xpath";
	public static final String KEY_ASSISTITO_RESIDENZA_CIVICO= "assistito.residenza.civico.xpath";
	public static final String KEY_ASSISTITO_RESIDENZA_COMUNE= "assistito.residenza.comune.xpath";
	public static final String KEY_ASSISTITO_RESIDENZA_PROV= "assistito.residenza.provincia.xpath";
	public static final String KEY_ASSISTITO_RESIDENZA_CAP= "assistito.residenza.cap.xpath";
	public static final String KEY_ASSISTITO_CERTIFICAZIONI= "assistito.certificazioni.xpath";
	public static final String KEY_ASSISTITO_TEAM_NUMERO= "assistito.team.numero.xpath";
	public static final String KEY_ASSISTITO_TEAM_SCADENZA= "assistito.team.scadenza.xpath";
	public static final String KEY_ASSISTITO_TEAM_ISTITUZIONE= "assistito.team.istituzione.xpath";
	public static final String KEY_ASSISTITO_TEAM_NAZIONE= "assistito.team.nazione.xpath";
	public static final String KEY_ASSISTITO_STP= "assistito.stp.xpath";
	public static final String KEY_ASSISTITO_STP_SCADENZA= "assistito.stp.scadenza.xpath";
	public static final String KEY_ASSISTITO_STP_INIZIO= "assistito.stp.inizio.xpath";
	
	
	// Medico Assegnato
	public static final String KEY_MEDICO_CODICE="medico.codice.xpath";
	public static final String KEY_MEDICO_COGNOME="medico.cognome.xpath";
	public static final String KEY_MEDICO_NOME="medico.nome.xpath";
	public static final String KEY_MEDICO_CODICE_FISCALE="medico.cod.fiscale.xpath";
	public static final String KEY_MEDICO_CODICE_REGIONALE="medico.cod.regionale.xpath";
	public static final String KEY_MEDICO_TIPO="medico.tipo.xpath";
	public static final String KEY_MEDICO_DATA_ASSEGNAZIONE="medico.data.assegnazione.xpath";
	public static final String KEY_MEDICO_DATA_REVOCA="medico.data.revoca.xpath";
		
	//Esenzione
	public static final String KEY_ESENZIONI_LIST="esenzioni.list.xpath";
	public static final String KEY_ESENZIONE_CODICE="esenzione.codice.xpath";
	public static final String KEY_ESENZIONE_DESCRIZIONE="esenzione.descrizione.xpath";
	public static final String KEY_ESENZIONE_DATA_INIZIO="esenzione.data.inizio.xpath";
	public static final String KEY_ESENZIONE_DATA_FINE="esenzione.data.fine.xpath";
	
	/**
	 * These two keys lack the .xpath suffix, so they fall outside the XPath-key groups above.
	 */
	public static final String KEY_ANAGRA_EVENT_OBJ="anagra.object";
	public static final String KEY_ANAGRA_HANDLER_CLASSNAME="anagra.handler.class";
	/**
	 * AA is the HL7 acknowledgment code for Application Accept. A reply carrying any other code,
	 * such as AE or AR, does not equal this value.
	 */
	public static final String RESPONSE_SUCCESS="AA";
	/**
	 * These are full XPath expressions rather than keys. This one selects the text of field 4 of a
	 * QAK segment at any depth, which in an HL7 query acknowledgment is the total match count. The
	 * next one reads field 5, the count carried in this reply. For 120 matches sent 50 at a time,
	 * they read 120 and 50.
	 */
	public static final String RECORD_TOT = "//*/QAK/QAK.4/text()";
	public static final String RECORD_RESTITUITI = "//*/QAK/QAK.5/text()"; 
	
	public static final String KEY_CODE_CREATOR="code.creator";
		
	// Valore nullo HL7: stringa vuota tra doppi apici
	public static final String HL7NullValue = "\"\"";
	
	/**
	 * Fixed Italian labels. The qr10 group names kinds of identifier, and the qr4 group names
	 * birth, sex and residence fields.
	 */
	public static final String key_qr10_descrizione_chiave = "Chiave centrale APC"; 
	public static final String key_qr10_descrizione_codice_fiscale = "Codice Fiscale"; 
	public static final String key_qr10_descrizione_team = "PIN TEAM"; 
	public static final String key_qr10_descrizione_doc_sanitario = "Documento Sanitario"; 
	public static final String key_qr10_descrizione_codice_stp = "Codice STP"; 
	public static final String key_qr4_descrizione_sesso = "SESSO";
	public static final String key_qr4_descrizione_dt_nascita = "DATA NASCITA";
	public static final String key_qr4_descrizione_desc_comune_nascita = "COMUNE NASCITA DESCRIZIONE";
	public static final String key_qr4_descrizione_desc_comune_res = "COMUNE RESIDENZA DESCRIZIONE";
	public static final String key_qr4_cod_comune_nascita = "COMUNE NASCITA ISTAT";
	public static final String key_qr4_cod_comune_res = "COMUNE RESIDENZA ISTAT";	
	
	public static final String SEQ_PROGRESSIVO_COD_MEDICO = "PROGRESSIVO_COD_MEDICO";
}
