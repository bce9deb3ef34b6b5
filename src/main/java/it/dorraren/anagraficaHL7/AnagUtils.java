/*
 * Maps a patient query response (Assistito, medico curante and esenzioni) into ISAS records and
 * hashtables for local tables, and keeps related tables in step. creaIsasRecordFassi and
 * creaIsasRecordCartella copy patient fields and work out a closure date and reason.
 * creaDatiAnagraC builds a key/value map, and inserisciMedico later reads that map's medico keys
 * back. Helper methods resolve comune codes, area codes, medico codes and existing cartella data
 * through single-row reads on the caller's ISASConnection. Other methods replace a patient's
 * exemption links, compare an old and a new map field by field, and turn a search map into a
 * QueryFilter for QryAnagraficaHL7.
 */
package it.dorraren.anagraficaHL7;

import it.dorraren.anagraficaHL7.model.Assistito;
import it.dorraren.anagraficaHL7.model.Esenzione;
import it.dorraren.anagraficaHL7.model.Medico;
import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryFilter;
import it.dorraren.anagraficaHL7.model.QueryResponse;
import it.pisa.caribel.dbinterf2.DBMisuseException;
import it.pisa.caribel.dbinterf2.DBRecordChangedException;
import it.pisa.caribel.dbinterf2.DBSQLException;
import it.pisa.caribel.isas2.ISASConnection;
import it.pisa.caribel.isas2.ISASCursor;
import it.pisa.caribel.isas2.ISASMisuseException;
import it.pisa.caribel.isas2.ISASPermissionDeniedException;
import it.pisa.caribel.isas2.ISASRecord;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no state besides the logger, and every method is given the connection it works on, so one
 * instance can serve several connections.
 */
public class AnagUtils {

	/**
	 * Used only to report cursor close failures and values of unhandled types in
	 * esisteVariazioneAnag.
	 */
	private Log LOG = LogFactory.getLog(getClass());


	/**
	 * Builds a new, unwritten "cartella" record from the response and runs lookups for birth
	 * comune, area, medico code, medico description and any existing cartella row. The caller must
	 * write the record. It returns null for a deceased patient when anagAttive is true.
	 */
	public ISASRecord creaIsasRecordFassi(
			    ISASConnection dbc,
				QueryResponse qR,
				boolean anagAttive 
				) throws ISASMisuseException, DBMisuseException, DBSQLException, 
									   ISASPermissionDeniedException, DBRecordChangedException
		{
		
		Assistito ass = qR.getAssistito();
		Medico med = qR.getMedicoCurante();
		List<Esenzione> lEsenzioni = qR.getEsenzioni();
		
		if (ass.getDataDecesso() != null && anagAttive == true)
			{
			return null; // E PAZIENTE DECEDUTO NON LO AGGIUNGO
			}
		
		ISASRecord dbr = dbc.newRecord("cartella");
		dbr.put("cognome", ass.getCognome());
		dbr.put("nome", ass.getNome());
		
		// The birth date must be non-null. It is stored as java.sql.Date, like every other date in
		// this method.
		dbr.put("datans", new Date( ass.getDataNascita().getTime() ));
		
		String comuneNascita = ass.getComuneNascita();
// A volte non si ha il codice del comune ma solo la descrizione,
// quindi con la funzione sottostante tento di risalire al codice
if (comuneNascita == null && ass.getDesComuneNascita() != null)
	{
	// The lookup can still return null, in which case comunenas is stored as null.
	comuneNascita = getCodComuneNascita(dbc, ass.getDesComuneNascita(), ass.getDataNascita());
	}
		dbr.put("comunenas", comuneNascita);
		dbr.put("sesso", ass.getSesso());
		dbr.put("afisc", ass.getCodiceFiscale());
		
		// The residence address object must be non-null, because getComune, getVia, getCivico and
		// getCap are called on it directly.
		String comune = ass.getIndirizzoResidenza().getComune();
		
		dbr.put("comune_res", comune);
		
		String indirizzo = ass.getIndirizzoResidenza().getVia();
		String civico = ass.getIndirizzoResidenza().getCivico();
		
		// The number is appended with no separator, so "VIA ROMA" and "12" give "VIA ROMA12".
		if (civico != null)
			{
			indirizzo += civico;
			}
		
		dbr.put("indirizzo_res", indirizzo);
		dbr.put("cap_res", ass.getIndirizzoResidenza().getCap());
		// Looks up the area using the residence comune code. If no comuni row matches, it stores
		// an empty string.
		dbr.put("areadis_res", getAreaDisFromComuni(dbc, comune));
		
		dbr.put("codicereg", ass.getCodiceRegionale());
		dbr.put("cod_usl", ass.getCodiceUsl());
		
		// Se presente il domicilio lo uso per compilare i dati di 
		// domicilio altrimenti utilizzo la residenza...
		
		comune = ass.getIndirizzoDomicilio().getComune();
		
		// Domicile fields are taken from the domicile address only when its comune is non-empty.
		// Otherwise all four domicile fields copy the residence values.
		if (comune != null && comune.length() > 0)
			{ 
			dbr.put("comune_dom", comune);
			
			indirizzo = ass.getIndirizzoDomicilio().getVia();
			civico = ass.getIndirizzoDomicilio().getCivico();
			
			if (civico != null)
				{
				indirizzo += civico;
				}
			dbr.put("indirizzo_dom", indirizzo);
			dbr.put("cap_dom", ass.getIndirizzoDomicilio().getCap());
			dbr.put("areadis_dom", getAreaDisFromComuni(dbc, comune));
			}
		else
			{
			comune = ass.getIndirizzoResidenza().getComune();
			
			dbr.put("comune_dom", comune);
			
			indirizzo = ass.getIndirizzoResidenza().getVia();
			civico = ass.getIndirizzoResidenza().getCivico();
	
			if (civico != null)
				{
				indirizzo += civico;
				}
			dbr.put("indirizzo_dom", indirizzo);
			dbr.put("cap_dom", ass.getIndirizzoResidenza().getCap());
			dbr.put("areadis_dom", getAreaDisFromComuni(dbc, comune));
			}
		
		dbr.put("numtel1", ass.getNumeroTelefono1());
		dbr.put("numtel2", ass.getNumeroTelefono2());
		
		dbr.put("cittadinanza", ass.getCittadinanza());

		// The regional code is written twice, as codicereg and as patient_id.
		dbr.put("patient_id", ass.getCodiceRegionale());
		
		dbr.put("team_numero", ass.getTeamNumero());
		
		java.util.Date dt = ass.getDtScadenzaTeam();
		
		// Each optional date key is always written, holding an explicit null when the date is
		// absent. creaDatiAnagraC instead leaves the key out.
		if (dt != null)
			{
			dbr.put("team_dt_scad", new Date(dt.getTime()));
			}
		else
			{
			dbr.put("team_dt_scad", dt);
			}
		
		dbr.put("team_id_istituz", ass.getTeamIstituzione());
		dbr.put("team_id_personale", ass.getTeamPin());
		
		dbr.put("stp", ass.getStp());
		
		dt = ass.getDtInizioStp();
		
		if (dt != null)
			{
			dbr.put("stp_dt_inizio", new Date(dt.getTime()));
			}
		else
			{
			dbr.put("stp_dt_inizio", dt);
			}
		
		dt = ass.getDtScadenzaStp();

		if (dt != null)
			{
			dbr.put("stp_dt_scad", new Date(dt.getTime()));
			}
		else
			{
			dbr.put("stp_dt_scad", dt);
			}
		
		java.util.Date dataRevoca = null;
		
		if (med != null)
			{
			// Must run before cod_medico is read. It replaces the medico's codice with mecodi from
			// the medici row that has the same codice fiscale, and leaves it unchanged if no row
			// matches.
			setCodMedico(dbc, qR);
			dbr.put("cod_medico", qR.getMedicoCurante().getCodice());
	
			java.util.Date dtAssegnazione = med.getDataAssegnazione(); 
			if (dtAssegnazione != null)
				{
				dbr.put("dt_scelta_medico", new Date( dtAssegnazione.getTime() ));
				}
	
			dbr.put("cognome_medico", med.getCognome());	
			dbr.put("nome_medico", med.getNome());
			dbr.put("cf_medico", med.getCodiceFiscale());
			dbr.put("tipo_medico", med.getTipo());
			
			// decodifica returns "" when no medici row matches or mecogn is null, and the surname
			// is used in that case. It returns " " when the codice fiscale is null or the query
			// fails, and that " " is stored as it is.
			String desMedico = decodifica("medici", "mefisc", 
							   med.getCodiceFiscale(), "mecogn", dbc);
			
			if (desMedico.equals(""))
				// NEL CASO MEDICO NON PRESENTE SULLA TABELLA MEDICI
				{
				desMedico = med.getCognome();
				}
			
			dbr.put("des_medico", desMedico);
			dataRevoca = med.getDataRevoca();
			}

		Date dtChiusura = null;
		String motivoVar = "";
		// A death date takes precedence and gives "D". A revocation date on a non-certified
		// patient gives "T". Otherwise both values stay at their defaults, null and "".
		if (ass.getDataDecesso() != null)
			{
			dtChiusura = new Date( ass.getDataDecesso().getTime() );
			motivoVar = "D";
			}
		else
		// Se dataRevoca presente e NON E' UN PAZIENTE CERTIFICATO
		// ALLORA CHIUDO LA SUA POSIZIONE
			{
			if (dataRevoca != null && !ass.isCertificato())
				{
				motivoVar = "T";
				dtChiusura = new Date(dataRevoca.getTime());
				}
			}

		// data_decesso is filled only for a death, so a closure by revocation sets data_chiusura
		// but leaves data_decesso null.
		dbr.put("data_decesso", ass.getDataDecesso() != null ? dtChiusura : null);
		dbr.put("data_chiusura", dtChiusura);			
		dbr.put("motivo_var", motivoVar);
		
		// hR is null when no cartella row has this cod_usl. Its motivo_chiusura is never null,
		// because getInfoDaCartella turns null into "".
		Hashtable<String,Object> hR = getInfoDaCartella(dbc, ass.getCodiceUsl());
		
		if (hR != null)
			{
			dbr.put("n_cartella", hR.get("n_cartella"));
			String motivoChiusura = (String)hR.get("motivo_chiusura");
			// Maps the stored cartella codes ("1" and "2", the values creaIsasRecordCartella
			// writes) onto this record's letters. For example, a stored "1" with no death and no
			// revocation still gives "T", and a stored "" with a death date gives "D".
			if (motivoChiusura.equals("1") || motivoVar.equals("T"))
				{
				dbr.put("mot_chiusura", "T");
				}
			else
			if (motivoChiusura.equals("2") || dtChiusura != null)
				{
				dbr.put("mot_chiusura", "D");
				}
			else
				{
				dbr.put("mot_chiusura", " ");					
				}
			}

		// The list must be non-null here, because size() is called on it without a null check.
		if (lEsenzioni.size()>0)
			{
			dbr.put("esenzioni", lEsenzioni);
			}
		
		return dbr;
		} // FINE creaIsasRecordFassi
	

	
		
	/**
	 * Returns the code of the comune whose upper-cased description equals the given one and whose
	 * validity interval contains the birth date. It returns null when no row matches.
	 */
	private String getCodComuneNascita(ISASConnection dbc, String desComuneNascita,
										java.util.Date dataNascita) throws ISASMisuseException, 
										  	ISASPermissionDeniedException, DBMisuseException,  
											DBSQLException {
	
		// The date is formatted as yyyy-MM-dd and then passed to formatDbDate. A date of 5 March
		// 1950 becomes "1950-03-05" before the connection formats it.
		SimpleDateFormat dateFormatIsas = new SimpleDateFormat("yyyy-MM-dd");									
		String dtNasc = dateFormatIsas.format(dataNascita);
		
	// Il comune deve essere valido alla data di nascita (data_fine assente o successiva)
	String condDataNascita = " AND data_inizio <= " + dbc.formatDbDate(dtNasc) +
	" AND (data_fine IS NULL " +
	" OR data_fine >= " + dbc.formatDbDate(dtNasc) + ")";

	
	// Both sides are upper-cased, so "Pisa" matches a stored "PISA".
	desComuneNascita = desComuneNascita.toUpperCase();
	
	String sel = "SELECT codice FROM comuni_nascita WHERE UPPER(descrizione) = '" + sqlEscape(desComuneNascita) + "' " +
									condDataNascita;
	
	ISASRecord dbr = dbc.readRecord(sel);
	
	if (dbr != null)
		{
		return (String)dbr.get("codice");
		}
		
	return null;
		
	} // FINE getCodComuneNascita


		
		
	/**
	 * Copies n_cartella from the cartella row with the patient's cod_usl onto the Assistito, where
	 * creaDatiAnagraC later reads it. It throws DBSQLException when no row exists.
	 */
	public void setNCartella(ISASConnection dbc, QueryResponse resAss) throws ISASMisuseException, 
										  	ISASPermissionDeniedException, DBMisuseException,  
											DBSQLException {
		
	Assistito ass = resAss.getAssistito();
	
	String codUsl = ass.getCodiceUsl();
	
	String myselect = "SELECT n_cartella FROM cartella WHERE cod_usl = '" + sqlEscape(codUsl) + "'"; 
	
	ISASRecord dbr = dbc.readRecord(myselect);
	
	if (dbr == null)
		{
		throw new DBSQLException("Assistito non presente");
		}
	
	ass.setnCartella( (Integer)dbr.get("n_cartella") );
	
	} // FINE METODO setNCartella

		
	/**
	 * Updates the codice of the response's own Medico object in place. It needs a non-null medico,
	 * because the codice fiscale is read without a check.
	 */
	public void setCodMedico(ISASConnection dbc, QueryResponse qR) throws ISASMisuseException, 
										  	ISASPermissionDeniedException, DBMisuseException,  
											DBSQLException {
		
	Medico med = qR.getMedicoCurante();
	
	String codFisc = med.getCodiceFiscale();
	
	String myselect = "SELECT mecodi FROM medici WHERE mefisc = '" + sqlEscape(codFisc) + "'"; 
	
	ISASRecord dbr = dbc.readRecord(myselect);
	
	if (dbr != null)
			{
			qR.getMedicoCurante().setCodice((String)dbr.get("mecodi"));
			}
	
	} // FINE setCodMedico



/**
 * Fills a record supplied by the caller rather than creating one, and writes only identity,
 * closure and exemption fields. Unlike creaIsasRecordFassi it does no database lookups and stores
 * the birth comune exactly as received.
 */
public ISASRecord creaIsasRecordCartella(
									    ISASConnection dbc,
										QueryResponse qR,
										ISASRecord dbr
										) throws ISASMisuseException, DBMisuseException, DBSQLException, 
										   	     ISASPermissionDeniedException, DBRecordChangedException
			{
			Assistito ass = qR.getAssistito();
			Medico med = qR.getMedicoCurante();
			List<Esenzione> lEsenzioni = qR.getEsenzioni();
			

			dbr.put("cognome", ass.getCognome());
			dbr.put("nome", ass.getNome());
			
			dbr.put("data_nasc", new Date( ass.getDataNascita().getTime() ));
			
			dbr.put("cod_com_nasc", ass.getComuneNascita());
			dbr.put("sesso", ass.getSesso());
			dbr.put("cod_fisc", ass.getCodiceFiscale());
			dbr.put("cod_reg", ass.getCodiceRegionale());
	
			dbr.put("cod_usl", ass.getCodiceUsl());

			dbr.put("cittadinanza", ass.getCittadinanza());

			dbr.put("idregionale", ass.getCodiceRegionale());
			
			java.util.Date dataRevoca = null;
			
			if (med != null)
				{
				dataRevoca = med.getDataRevoca();
				}

			Date dtChiusura = null;
			String motivoVar = "";
			if (ass.getDataDecesso() != null)
				{
				dtChiusura = new Date( ass.getDataDecesso().getTime() );
				// Uses the numeric codes "2" for death and "1" for revocation, which
				// creaIsasRecordFassi maps back to "D" and "T".
				motivoVar = "2";
				}
			else
			// Se dataRevoca presente e NON E' UN PAZIENTE CERTIFICATO
			// ALLORA CHIUDO LA SUA POSIZIONE
				{
				if (dataRevoca != null && !ass.isCertificato())
					{
					motivoVar = "1";
					dtChiusura = new Date(dataRevoca.getTime());
					}
				}

			dbr.put("data_decesso", ass.getDataDecesso() != null ? dtChiusura : null);
			dbr.put("data_chiusura", dtChiusura);			
			dbr.put("motivo_chiusura", motivoVar);
			
			if (lEsenzioni != null && lEsenzioni.size()>0)
				{
				dbr.put("esenzioni", lEsenzioni);
				}
	
			return dbr;
			} // FINE creaIsasRecordCartella	
	
	/**
	 * Adds address, team, STP and medico values to the caller's map and returns that same map.
	 * Hashtable rejects null values, so optional strings go through stringNotNull and optional
	 * dates are put only when present.
	 */
	public Hashtable<String,Object> creaDatiAnagraC(ISASConnection dbc,
										QueryResponse qR,
										 Hashtable<String,Object> h
										) throws ISASMisuseException, DBMisuseException, DBSQLException, 
										   	     ISASPermissionDeniedException, DBRecordChangedException
				{
		
				Assistito ass = qR.getAssistito();
				Medico med = qR.getMedicoCurante();
						
				// Assumes n_cartella was already set on the Assistito, for example by
				// setNCartella.
				h.put("n_cartella", ass.getnCartella());
				
				// AGGIUNGO I DATI DI RESIDENZA
				String comune = ass.getIndirizzoResidenza().getComune();
				
				h.put("citta", comune);
				
				String indirizzo = stringNotNull(ass.getIndirizzoResidenza().getVia());
				String civico = ass.getIndirizzoResidenza().getCivico();
				
				if (civico != null)
					{
					indirizzo += civico;
					}
				String cap = stringNotNull(ass.getIndirizzoResidenza().getCap());
	
				h.put("indirizzo", indirizzo);
				h.put("cap", cap);
				h.put("areadis", getAreaDisFromComuni(dbc, comune));
				h.put("prov", stringNotNull(ass.getIndirizzoResidenza().getProvincia()));
				
				comune = ass.getIndirizzoDomicilio().getComune();
					
				if (comune != null && comune.length() > 0)
					{
					h.put("dom_citta", comune);
					
					indirizzo = stringNotNull(ass.getIndirizzoDomicilio().getVia());
					civico = ass.getIndirizzoDomicilio().getCivico();
					
					if (civico != null)
						{
						indirizzo += civico;
						}
					h.put("dom_indiriz", indirizzo);
					h.put("dom_areadis", getAreaDisFromComuni(dbc, comune));
					}
				else
					{
					// Fallback to the residence address. indirizzo and cap still hold the
					// residence values computed above, so they are reused here. Only this branch
					// writes cap_dom.
					comune = ass.getIndirizzoResidenza().getComune();
					
					h.put("dom_citta", comune);
					h.put("dom_indiriz", indirizzo);
					h.put("cap_dom", cap);
					h.put("dom_areadis", getAreaDisFromComuni(dbc, comune));
				}

				h.put("telefono1", stringNotNull(ass.getNumeroTelefono1()));
				h.put("telefono2", stringNotNull(ass.getNumeroTelefono2()));
										
				h.put("team_numero", stringNotNull(ass.getTeamNumero()));
				
				java.util.Date dt = ass.getDtScadenzaTeam();
				
				if (dt != null)
					{
					h.put("team_dt_scad", new Date(dt.getTime()));
					}
	
				h.put("team_id_istituz", stringNotNull(ass.getTeamIstituzione()));
				h.put("team_id_personale", stringNotNull(ass.getTeamPin()));
				
				h.put("stp", stringNotNull(ass.getStp()));
				
				dt = ass.getDtInizioStp();
				
				if (dt != null)
					{
					h.put("stp_dt_inizio", new Date(dt.getTime()));
					}
				
				dt = ass.getDtScadenzaStp();
	
				if (dt != null)
					{
					h.put("stp_dt_scad", new Date(dt.getTime()));
					}
				
				if (med != null)
					{
					if (med.getCodice() != null)
						{
						h.put("cod_med", med.getCodice());
						}
					else
						{
						// An empty code is stored in place of a missing one, because a Hashtable
						// value cannot be null.
						h.put("cod_med", "");
						}
					
					Date dtAssegnazione = null; 
					
					if (med.getDataAssegnazione() != null)
						{
						dtAssegnazione = new Date( med.getDataAssegnazione().getTime() );

						h.put("dt_scelta_medico", dtAssegnazione);
						// The java.sql.Date string form is yyyy-mm-dd, so 5 March 2020 is stored
						// as "2020-03-05".
						h.put("data_medico", dtAssegnazione.toString());
						}
			
					h.put("cognome_medico", med.getCognome());	
					h.put("nome_medico", med.getNome());
					h.put("cf_medico", med.getCodiceFiscale());
					h.put("tipo_medico", stringNotNull(med.getTipo()));
					}
				return h;
				}
	
	
	/**
	 * Replaces null with "" so the value can be stored in a Hashtable.
	 */
	private String stringNotNull(String str)
		{
		if (str == null)
			{
			str = "";
			}
		return str;
		} // FINE stringNotNull

	
	// Raddoppia gli apici per poter inserire il valore in una stringa SQL
	private String sqlEscape(String val)
		{
		if (val == null)
			{
			return null;
			}
		// "D'AMICO" becomes "D''AMICO", which SQL reads back as a single apostrophe inside the
		// quoted literal.
		return val.replace("'", "''");
		} // FINE sqlEscape

	
	/**
	 * Returns cod_areadis for the comune code, or "" when no row matches.
	 */
	private String getAreaDisFromComuni(ISASConnection dbc,
							String codComune) throws ISASMisuseException, 
								  	ISASPermissionDeniedException, DBMisuseException,  
								    DBSQLException {
						
			String sel = "SELECT cod_areadis FROM comuni WHERE codice = '" + sqlEscape(codComune) + "'";
			ISASRecord dbr = dbc.readRecord(sel);
			if (dbr != null)
				{
				return (String)dbr.get("cod_areadis");
				}
			return "";
			}

	/**
	 * Returns null when no cartella row exists for cod_usl. Otherwise it returns n_cartella and
	 * motivo_chiusura, with motivo_chiusura turned into a string.
	 */
	private Hashtable<String,Object> getInfoDaCartella(ISASConnection dbc,
	 String codUsl) throws ISASMisuseException, 
						  	ISASPermissionDeniedException, DBMisuseException,  
							DBSQLException {
		
		Hashtable<String,Object> hR = null;
		
		String myselect = "SELECT n_cartella, motivo_chiusura FROM cartella WHERE cod_usl = '" + sqlEscape(codUsl) + "'"; 
		
		ISASRecord dbr = dbc.readRecord(myselect);
		
		if (dbr != null)
			{
			hR = new Hashtable<String,Object>();
			hR.put("n_cartella", dbr.get("n_cartella") );
			
			if (dbr.get("motivo_chiusura") != null)
				{
				// Concatenating with "" turns any stored type into its string form, for example an
				// integer 1 into "1", which callers compare as a string.
				hR.put("motivo_chiusura", dbr.get("motivo_chiusura") + "");				
				}
			else
				{
				hR.put("motivo_chiusura", "");				
				}
			}
		return hR;
		}

	/**
	 * Reads one column, aliased as descrizione, from the named table. It returns " " for a null
	 * code or any exception, and "" when no row matches or the column is null.
	 */
	protected String decodifica(String tabella, String nome_cod, Object val_codice, 
			String descrizione, ISASConnection dbc)
			{
			if (val_codice==null)
				{
				return " ";
				}		
			try
				{
				String mysel = "SELECT " + descrizione + " descrizione FROM " + 
				tabella + " WHERE " + nome_cod + " ='" + sqlEscape(val_codice.toString()) + "'";
				ISASRecord dbtxt = dbc.readRecord(mysel);
				if (dbtxt==null)
					{
					return "";
					}		
				String desc = (String)(dbtxt.get("descrizione"));		
				if(desc != null)
					{
					return desc;
					}
				return "";		
				}
			catch(Exception ex)
				{
				return " ";	
				}
			}
	
 
	/**
	 * Replaces all exemption links of a patient with the given list. Links are deleted first,
	 * because associaEsenzioniAssistito only inserts. An empty list therefore leaves the patient
	 * with no links.
	 */
	public void gestisciEsenzioniAssistito(ISASConnection dbc, 
			   String codUsl,
			   List<Esenzione> lEsenzioni) throws ISASMisuseException, 
			  	DBMisuseException, DBSQLException, ISASPermissionDeniedException, DBRecordChangedException
		{
		// 1. CANCELLO LE EVENTUALI ESENZIONI DELL'ASSISTITO
		// SULLA TABELLA ANAGRA_ESENZIONI
		cancellaEsenzioniAssistito(dbc, codUsl);
		
		// 2. SCORRO LA LISTA LE ESENZIONI DI QUELL'ASSISTITO
		// 2a. SE NON LA TROVO SUL DB LA INSERISCO
		// 2b. "INSERISCO" QUELLE PERVENUTE SULLA TABELLA ANAGRA_ESENZIONI
		for (Esenzione ese: lEsenzioni)
			{
			// Adds an exemption to the master table before linking it, so that each code a patient
			// is linked to has a row in esenzioni.
			if (!esisteEsenzione(dbc, ese.getCodice()))
				{
				inserisciEsenzione(dbc, ese);
				}
			
			associaEsenzioniAssistito(dbc, codUsl, ese);
			}
		} // FINE gestisciEsenzioniAssistito


	/**
	 * Writes one link row that carries optional start and end dates, each stored as java.sql.Date
	 * or as null.
	 */
	private void associaEsenzioniAssistito(ISASConnection dbc,
								       String codUsl,
								       Esenzione ese) throws ISASMisuseException,
								               DBMisuseException, DBSQLException,
								               ISASPermissionDeniedException,
								               DBRecordChangedException {
		// SOLO INSERT POICHE' TUTTE LE RELAZIONI PREVIE SONO STATE CANCELLATE
		ISASRecord dbr = dbc.newRecord("anagra_esenzioni");
		dbr.put("cod_usl", codUsl);
		dbr.put("cod_esenzione", ese.getCodice());
		
		Date dt = null;
		if (ese.getDataInizio() != null)
			{
			dt = new Date(ese.getDataInizio().getTime());
			}

		dbr.put("es_data_inizio", dt);
			
		dt = null;
		if (ese.getDataFine() != null)
			{
			dt = new Date(ese.getDataFine().getTime());
			}
	
		dbr.put("es_data_fine", dt);
		
		dbc.writeRecord(dbr);
	} // FINE associaEsenzioniAssistito

	
	/**
	 * The cursor lists the patient's codes by trimmed cod_usl. Each code's row is then read again
	 * by exact cod_usl and code, and deleted only if that read finds it.
	 */
	private void cancellaEsenzioniAssistito(ISASConnection dbc, String codUsl) 
			throws ISASMisuseException, DBMisuseException, DBSQLException, ISASPermissionDeniedException, DBRecordChangedException 
		{
		ISASCursor dbcur = null;
		
		try
			{
			String sel = "SELECT cod_esenzione FROM anagra_esenzioni WHERE TRIM(cod_usl) = '" + 
			         sqlEscape(codUsl) + "'";
	
			dbcur = dbc.startCursor(sel);
			
			while(dbcur.next())
				{
				ISASRecord dbr = dbcur.getRecord();
				String codEse = (String)dbr.get("cod_esenzione");
				
				String selDel = "SELECT * FROM anagra_esenzioni WHERE cod_usl = '" +
								sqlEscape(codUsl) + "'" + " AND cod_esenzione = '" + sqlEscape(codEse) + "'";
				ISASRecord dbrDel = dbc.readRecord(selDel);
				if (dbrDel != null)
					{
					dbc.deleteRecord(dbrDel);
					}
				}
			} 
		finally
			{
			// Runs in finally, so the cursor is closed on both success and error. A failure to
			// close is logged and does not replace the original exception.
			close_dbcur_nothrow("cancellaEsenzioniAssistito", dbcur);
			}
		} // FINE cancellaEsenzioniAssistito

	
	/**
	 * Returns true when any esenzioni row has this code.
	 */
	private boolean esisteEsenzione(ISASConnection dbc, String cod) throws ISASMisuseException,
	                                            ISASPermissionDeniedException,
	                                            DBMisuseException, DBSQLException {
		String sel = "SELECT * FROM esenzioni WHERE cod_esenzione = '" + sqlEscape(cod) + "'";
		
		ISASRecord dbr = dbc.readRecord(sel);
		if (dbr != null)
			{
			return true;
			}
		
		return false;
	} // FINE esisteEsenzione

		
	private void inserisciEsenzione(ISASConnection dbc, Esenzione ese) throws ISASMisuseException, DBMisuseException,
										  DBSQLException, ISASPermissionDeniedException, DBRecordChangedException {
		ISASRecord dbr = dbc.newRecord("esenzioni");
	
		dbr.put("cod_esenzione", ese.getCodice());
		dbr.put("descrizione", ese.getDescrizione());
		
		dbc.writeRecord(dbr);	
	} // FINE inserisciEsenzione	
	
	
	/**
	 * Creates a medici row under the given mecodi. It reads the same keys that creaDatiAnagraC
	 * puts in its map (cognome_medico, nome_medico, cf_medico, tipo_medico, dt_scelta_medico).
	 */
	public void inserisciMedico(ISASConnection dbc, Hashtable hPar, String mecodi) throws ISASMisuseException, 
			  		DBMisuseException, DBSQLException, ISASPermissionDeniedException, DBRecordChangedException {

			ISASRecord dbr = dbc.newRecord("medici");
			dbr.put("mecodi", mecodi);
			
			dbr.put("dt_scelta_medico", hPar.get("dt_scelta_medico"));

			dbr.put("mecogn", hPar.get("cognome_medico"));
			dbr.put("menome", hPar.get("nome_medico"));
			dbr.put("mefisc", hPar.get("cf_medico"));
			dbr.put("metipo", hPar.get("tipo_medico"));
			dbc.writeRecord(dbr);
	} // FINE inserisciMedico	
	
	
	/**
	 * Closes the cursor if there is one and logs any Throwable from close() instead of throwing
	 * it. The method name is included in the message.
	 */
	private void close_dbcur_nothrow(String metodo, ISASCursor dbcur) {
		if (dbcur != null)
			{
			try { dbcur.close(); } 
			catch (Throwable ex) 
				{
				LOG.warn(metodo + "() - ISASCursor.close() fallito: " + ex.getMessage(), ex);
				}
			}
		} // FINE METODO close_dbcur_nothrow




  	/**
  	 * Returns true at the first key in the new map whose value differs from the old one. Keys that
  	 * exist only in the old map are never checked, and data_variazione is always ignored.
  	 */
  	public boolean esisteVariazioneAnag(Hashtable<String,Object> hDatiNew, 
  										Hashtable<String,Object> hDatiOld) {
  	Enumeration<String> n = hDatiNew.keys();
  	while(n.hasMoreElements())
  		{
  		String key = n.nextElement();
  		if (key.equals("data_variazione"))
  			{
  			continue;
  			}
  		Object o = hDatiNew.get(key);
  		
  		// Strings are compared after trimming, so " ROSSI" and "ROSSI " are equal. An empty new
  		// value never counts as a change, while a non-empty value against a missing old one does.
  		if (o instanceof String)
  			{
  			Object old = hDatiOld.get(key);
  			if (old != null)
  				{
  				old = ((String)old).trim();
				}
  			if (o != null && !o.equals("") && !((String)o).trim().equals(old))
  				{
  				return true;
  				}
  			}
  		else
  			{
  			if (o instanceof Integer)
  				{
  				// Integers are compared by numeric value, so the old map must hold an Integer
  				// under the same key.
  				if (((Integer)o).intValue() != ((Integer)hDatiOld.get(key)).intValue())
  					{
  					return true;
  					}
  				}
  			else
  				{
  				if (o instanceof Date)
  					{
  					try
  						{
	  					// Dates are compared after truncation to the day, so two times on the same
	  					// day count as equal. Only java.sql.Date values reach this branch, because
	  					// that is the imported Date.
	  					if (DateUtils.truncatedCompareTo((Date)o,
	  													 (Date)hDatiOld.get(key), 
	  													 java.util.Calendar.DAY_OF_MONTH) != 0)
	  						{
	  						return true;
	  						}
	  					}
  					catch (IllegalArgumentException e)
	  					{
						// When the comparison raises IllegalArgumentException, a change is
						// reported only if the old value is missing.
						if (o != null && hDatiOld.get(key) == null)
							{
							return true;
							}
  						}
  					}
  				else
  					{
  					// Values of any other type are logged and treated as unchanged.
  					LOG.info("?");
  					}
  				}
  			}
  		}
  	return false;	
  } // FINE esisteVariazioneAnag
  	



/**
 * Builds a filter from the search map and returns the result of QryAnagraficaHL7.cercaAnagrafica.
 * Any exception from either step is passed on to the caller.
 */
public PatientResponse ricercaSuAnagCentrale(Hashtable<String,Object> h) throws Exception
	{
	QryAnagraficaHL7 qHL7 = new QryAnagraficaHL7();

	QueryFilter qFilter = getQryFilter(h);

	return qHL7.cercaAnagrafica(qFilter);
	}

/**
 * Picks one search mode. A non-empty cod_usl alone sets the regional id. Otherwise a non-empty
 * afisc alone sets the codice fiscale. Otherwise each non-empty demographic key is added.
 */
private QueryFilter getQryFilter(Hashtable h) throws ParseException
	{

	SimpleDateFormat dateFormatIsas = new SimpleDateFormat("yyyy-MM-dd");

	QueryFilter qryF = new QueryFilter();

	String idArca = (String) h.get("cod_usl");

	if (idArca != null && !idArca.equals("")) // ES: UNOAEC
		{
		qryF.setIdRegionale(idArca);
		return qryF;
		}

	String fiscale = (String) h.get("afisc");

	if (fiscale != null && !fiscale.equals("")) // ES: UNOCF
		{
		qryF.setCodiceFiscale(fiscale);
		return qryF;
		}

	String cognome = (String) h.get("cognome");
	if (cognome != null && !cognome.equals(""))
		{
		qryF.setCognome(cognome);
		}

	String nome = (String) h.get("nome");
	if (nome != null && !nome.equals(""))
		{
		qryF.setNome(nome);
		}

	// The birth date must be text in yyyy-MM-dd form, such as "1950-03-05". Any other text raises
	// ParseException.
	String data = (String) h.get("datans");
	if (data != null && !data.equals(""))
		{
		qryF.setDataNascita(new Date(dateFormatIsas.parse(data).getTime()));
		}

	String comuneNascita = (String) h.get("comunenas");

	if (comuneNascita != null && !comuneNascita.equals(""))
		{
		qryF.setComuneNascita(comuneNascita);
		}

	String sesso = (String) h.get("sesso");
	if (sesso != null && !sesso.equals(""))
		{
		qryF.setSesso(sesso);
		}

	String tesseraSan  = (String) h.get("codicereg");

	if (tesseraSan != null && !tesseraSan.equals(""))
		{
		qryF.setTesseraSanitaria(tesseraSan);
		}

	return qryF;
	}


} // FINE CLASSE AnagUtils
