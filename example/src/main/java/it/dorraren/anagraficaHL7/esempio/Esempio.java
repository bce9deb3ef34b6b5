/*
 * Searches the stub registry by surname and optional name, then prints each patient found and
 * stores their exemptions in a throwaway H2 database. Settings come from
 * conf/confQryHL7.properties, and the stub listens on the port of its http.url. The library
 * classes read their files from conf/, and AnagUtils both runs the search and writes the records.
 * The stub is stopped in the finally block whatever happens.
 */
package it.dorraren.anagraficaHL7.esempio;

import it.dorraren.anagraficaHL7.AnagUtils;
import it.dorraren.anagraficaHL7.QryAnagHL7Properties;
import it.dorraren.anagraficaHL7.QryAnagraficaHL7;
import it.dorraren.anagraficaHL7.Sa4Hl7ResponseParser;
import it.dorraren.anagraficaHL7.model.Assistito;
import it.dorraren.anagraficaHL7.model.Esenzione;
import it.dorraren.anagraficaHL7.model.Medico;
import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryResponse;
import it.pisa.caribel.isas2.ISASConnection;
import it.pisa.caribel.isas2.ISASCursor;

import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;

import apc.ServerAPC;

/** Esempio del README: la parte dell'applicazione web, con l'anagrafe centrale sostituita da apc.ServerAPC.
 * Argomenti: cognome [nome] */
public class Esempio {

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		conf.load(new FileInputStream("conf/confQryHL7.properties"));
		// URL.getPort returns -1 when http.url has no explicit port, so the property must include
		// one.
		ServerAPC apc = ServerAPC.avvia(new URL(conf.getProperty("http.url")).getPort(), "stubs/apc/assistiti.xml");
		try {
			// These static defaults are assigned before AnagUtils is created and the search runs.
			QryAnagraficaHL7.defaultRootDirectory = "conf/";
			Sa4Hl7ResponseParser.defaultRootDirectory = "conf/";
			QryAnagHL7Properties.setDefaultRootDirectory("conf/");

			Hashtable<String, Object> campi = new Hashtable<String, Object>();
			// Without arguments args[0] throws, but the finally block still stops the stub.
			campi.put("cognome", args[0]);
			// Hashtable rejects null values, so a missing name leaves the key out instead of
			// storing null.
			if (args.length > 1)
				campi.put("nome", args[1]);
			AnagUtils au = new AnagUtils();
			PatientResponse pR = au.ricercaSuAnagCentrale(campi);
			if (pR == null) {
				System.out.println("Nessuna risposta dall'anagrafe centrale");
				return;
			}
			System.out.println("Assistiti trovati: " + pR.getTotAssistiti() + ", restituiti: " + pR.getAssRestituiti());
			if (pR.getQryResponse() == null)
				return;

			// A named in-memory H2 database is built by sql/schema.sql on connect, and its data
			// goes away when try-with-resources closes the connection.
			try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:esempio;INIT=RUNSCRIPT FROM 'sql/schema.sql'")) {
				ISASConnection dbc = new ISASConnection(conn);
				for (QueryResponse qR : pR.getQryResponse()) {
					Assistito ass = qR.getAssistito();
					Medico med = qR.getMedicoCurante();
					System.out.println("\n" + ass.getCognome() + " " + ass.getNome() + ", nato il " + new java.sql.Date(ass.getDataNascita().getTime()) + ", " + ass.getCodiceFiscale() + ", chiave " + ass.getCodiceUsl());
					System.out.println("  medico: " + (med == null ? "nessuno" : med.getCognome() + " " + med.getNome() + " " + med.getCodiceFiscale()));
					for (Esenzione ese : qR.getEsenzioni())
						System.out.println("  esenzione: " + ese.getCodice() + " " + ese.getDescrizione());
					System.out.println("  record: " + au.creaIsasRecordFassi(dbc, qR, false));
					au.gestisciEsenzioniAssistito(dbc, ass.getCodiceUsl(), qR.getEsenzioni());
				}
				System.out.println("\nanagra_esenzioni:");
				// Rows are sorted by cod_usl and then cod_esenzione so the listing is the same on
				// every run.
				ISASCursor dbcur = dbc.startCursor("SELECT * FROM anagra_esenzioni ORDER BY cod_usl, cod_esenzione");
				while (dbcur.next())
					System.out.println("  " + dbcur.getRecord());
				dbcur.close();
			}
		}
		finally {
			apc.ferma();
		}
	}
}
