/*
 * Checks the AnagUtils methods that read and write the local archive. They run on an in-memory H2
 * database built from sql/schema.sql, reached both by plain JDBC and through an ISASConnection on
 * the same connection. apri seeds comuni, one medico and two cartelle, then parses the five
 * patients of stubs/apc/assistiti.xml into qR by wrapping the file in an ADR_A19 SOAP envelope, so
 * no server is needed. Tests build ISAS records or tables from qR and check single fields, or rows
 * read back with righe.
 */
package it.dorraren.anagraficaHL7;

import static org.junit.jupiter.api.Assertions.*;

import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryResponse;
import it.pisa.caribel.dbinterf2.DBSQLException;
import it.pisa.caribel.http.HttpMessage;
import it.pisa.caribel.isas2.ISASConnection;
import it.pisa.caribel.isas2.ISASRecord;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AnagUtils sull'archivio locale: H2 con sql/schema.sql attraverso lo strato ISAS */
class ArchivioLocaleTest {

	Connection conn;
	ISASConnection dbc;
	AnagUtils au = new AnagUtils();
	// ROSSI MARIO, ROSSI ANNA, MULLER HANS, KEBE AMINA, VERDI GIUSEPPE come il parser li legge dal file del sostituto
	QueryResponse[] qR;

	/**
	 * defaultRootDirectory is static and RicercaAnagraficaTest points it at a temporary directory,
	 * so it is set back to conf/ here before the parser runs.
	 */
	@BeforeEach
	void apri() throws Exception {
		// INIT runs the schema script on connect. A named in-memory H2 database is dropped when
		// its last connection closes, so after chiudi each test starts from a freshly built, empty
		// schema.
		conn = DriverManager.getConnection("jdbc:h2:mem:archivio;INIT=RUNSCRIPT FROM 'sql/schema.sql'");
		dbc = new ISASConnection(conn);
		// Seeded areas are 050026 to A1, 050008 to A2 and 046017 to B1. Medico 0042 has the fiscal
		// code of the first patient's doctor. Cartelle 7 and 9 belong to APC0001 and APC0005, so
		// the second patient (APC0002) starts with none.
		sql("INSERT INTO comuni VALUES ('050026', 'A1'), ('050008', 'A2'), ('046017', 'B1')",
			"INSERT INTO medici (mecodi, mecogn, mefisc) VALUES ('0042', 'BIANCHI L.', 'BNCLCU60A01G702Y')",
			"INSERT INTO cartella (n_cartella, cod_usl) VALUES (7, 'APC0001'), (9, 'APC0005')");
		Sa4Hl7ResponseParser.defaultRootDirectory = "conf/";
		// The file's XML declaration is cut because a declaration may only open a document. QAK.4
		// and QAK.5 declare 5 found and 5 returned, matching the five groups in the file.
		String busta = "<Envelope><Body><Response><Message><![CDATA[<ADR_A19><MSA><MSA.1>AA</MSA.1></MSA><QAK><QAK.4>5</QAK.4><QAK.5>5</QAK.5></QAK>"
			+ Files.readString(Path.of("stubs/apc/assistiti.xml")).replaceFirst("<\\?xml.*\\?>", "") + "</ADR_A19>]]></Message></Response></Body></Envelope>";
		Hashtable<String, Object> h = new Sa4Hl7ResponseParser().parseResponse(new HttpMessage(), new ByteArrayInputStream(busta.getBytes()), 200, "", null);
		qR = ((PatientResponse) h.get("PatientResponse")).getArrayQueryResponse();
	}

	@AfterEach
	void chiudi() throws Exception {
		conn.close();
	}

	void sql(String... istruzioni) throws Exception {
		try (Statement st = conn.createStatement()) {
			for (String s : istruzioni)
				st.execute(s);
		}
	}

	/**
	 * Joins each row's columns with single spaces, in result order. String concatenation prints
	 * SQL NULL as "null", so one row reads e.g. "APC0001 E01 2020-01-01 null".
	 */
	List<String> righe(String select) throws Exception {
		List<String> l = new ArrayList<String>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(select)) {
			while (rs.next()) {
				String r = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					r += (i > 1 ? " " : "") + rs.getObject(i);
				l.add(r);
			}
		}
		return l;
	}

	@Test
	void recordFassiDiUnAssistitoConMedicoEdEsenzioni() throws Exception {
		ISASRecord dbr = au.creaIsasRecordFassi(dbc, qR[0], true);
		assertEquals("ROSSI MARIO 1950-03-15 050026 M", dbr.get("cognome") + " " + dbr.get("nome") + " " + dbr.get("datans") + " " + dbr.get("comunenas") + " " + dbr.get("sesso"));
		assertEquals("VIA ROMA 10 56100 A1", dbr.get("indirizzo_res") + " " + dbr.get("cap_res") + " " + dbr.get("areadis_res"));
		assertEquals("050008 VIA GARIBALDI 3 56021 A2", dbr.get("comune_dom") + " " + dbr.get("indirizzo_dom") + " " + dbr.get("cap_dom") + " " + dbr.get("areadis_dom"));
		assertEquals("0042 BIANCHI L. 2010-01-01", dbr.get("cod_medico") + " " + dbr.get("des_medico") + " " + dbr.get("dt_scelta_medico"));
		assertEquals(7, dbr.get("n_cartella"));
		// An open position shows as a single blank in mot_chiusura, an empty motivo_var and no
		// closing date.
		assertEquals(" ", dbr.get("mot_chiusura"));
		assertEquals("", dbr.get("motivo_var"));
		assertNull(dbr.get("data_chiusura"));
		assertEquals(qR[0].getEsenzioni(), dbr.get("esenzioni"));
	}

	@Test
	void recordFassiComuneDaDescrizioneMedicoRevocatoEDecesso() throws Exception {
		// The second patient's birthplace arrives only as a description, and two rows share it.
		// The expected 046017 is the row with no end date, whose validity from 1900 covers the
		// 1985 birth date; 999999 closed in 1899.
		sql("INSERT INTO comuni_nascita VALUES ('999999', 'LUCCA', DATE '1800-01-01', DATE '1899-12-31'), ('046017', 'LUCCA', DATE '1900-01-01', NULL)");
		ISASRecord dbr = au.creaIsasRecordFassi(dbc, qR[1], true);
		assertEquals("046017", dbr.get("comunenas"));
		assertEquals("046017 VIA DELLA PACE 5 B1", dbr.get("comune_dom") + " " + dbr.get("indirizzo_dom") + " " + dbr.get("areadis_dom"));
		// medico assente in medici: nessun codice, il cognome come descrizione
		assertNull(dbr.get("cod_medico"));
		assertEquals("NERI", dbr.get("des_medico"));
		// revoca del medico, assistito non certificato: posizione chiusa
		assertEquals("T", dbr.get("motivo_var"));
		assertEquals(Date.valueOf("2020-06-30"), dbr.get("data_chiusura"));
		assertNull(dbr.get("data_decesso"));
		assertNull(dbr.get("n_cartella"));
		// With cartella 8 now present, the same response is expected to give mot_chiusura T.
		sql("INSERT INTO cartella (n_cartella, cod_usl) VALUES (8, 'APC0002')");
		assertEquals("T", au.creaIsasRecordFassi(dbc, qR[1], true).get("mot_chiusura"));

		// The fifth patient died on 2024-01-10. With the last argument true the call yields null;
		// with false it yields a record with motivo D, the death date and cartella 9.
		assertNull(au.creaIsasRecordFassi(dbc, qR[4], true));
		dbr = au.creaIsasRecordFassi(dbc, qR[4], false);
		assertEquals("D D 2024-01-10 9", dbr.get("motivo_var") + " " + dbr.get("mot_chiusura") + " " + dbr.get("data_decesso") + " " + dbr.get("n_cartella"));
		// Once cartella APC0005 already has motivo_chiusura 1, mot_chiusura is expected as T
		// instead of D.
		sql("UPDATE cartella SET motivo_chiusura = '1' WHERE cod_usl = 'APC0005'");
		assertEquals("T", au.creaIsasRecordFassi(dbc, qR[4], false).get("mot_chiusura"));
	}

	@Test
	void recordCartellaEsistenteCompilato() throws Exception {
		ISASRecord dbr = au.creaIsasRecordCartella(dbc, qR[1], dbc.readRecord("SELECT * FROM cartella WHERE cod_usl = 'APC0001'"));
		assertEquals("ROSSI ANNA 1985-07-02 F RSSNNA85L42E715Z 1002 APC0002", dbr.get("cognome") + " " + dbr.get("nome") + " " + dbr.get("data_nasc")
			+ " " + dbr.get("sesso") + " " + dbr.get("cod_fisc") + " " + dbr.get("idregionale") + " " + dbr.get("cod_usl"));
		assertEquals("1 2020-06-30 null", dbr.get("motivo_chiusura") + " " + dbr.get("data_chiusura") + " " + dbr.get("data_decesso"));
		assertEquals(7, dbr.get("n_cartella"));
		assertEquals(qR[1].getEsenzioni(), dbr.get("esenzioni"));
		// Java evaluates the call before dbr.get("data_decesso"), so the second half reads the
		// record that was just passed in. The test relies on the method writing motivo 2 and the
		// fifth patient's death date into that record.
		assertEquals("2 2024-01-10", au.creaIsasRecordCartella(dbc, qR[4], dbr).get("motivo_chiusura") + " " + dbr.get("data_decesso"));
	}

	@Test
	void datiAnagraficiConESenzaDomicilio() throws Exception {
		au.setNCartella(dbc, qR[0]);
		Hashtable<String, Object> h = au.creaDatiAnagraC(dbc, qR[0], new Hashtable<String, Object>());
		assertEquals("7 050026 VIA ROMA 10 56100 A1 PI", h.get("n_cartella") + " " + h.get("citta") + " " + h.get("indirizzo") + " " + h.get("cap") + " " + h.get("areadis") + " " + h.get("prov"));
		assertEquals("050008 VIA GARIBALDI 3 A2", h.get("dom_citta") + " " + h.get("dom_indiriz") + " " + h.get("dom_areadis"));
		// cod_med is expected to be empty rather than null, which would print "null"; hence the
		// leading space. The doctor's name comes split into surname and name here.
		assertEquals(" 2010-01-01 BIANCHI LUCA MMG", h.get("cod_med") + " " + h.get("data_medico") + " " + h.get("cognome_medico") + " " + h.get("nome_medico") + " " + h.get("tipo_medico"));

		h = au.creaDatiAnagraC(dbc, qR[1], new Hashtable<String, Object>());
		assertEquals("046017 VIA DELLA PACE 5 55100 B1", h.get("dom_citta") + " " + h.get("dom_indiriz") + " " + h.get("cap_dom") + " " + h.get("dom_areadis"));
		assertNull(h.get("comune_dom"));

		h = au.creaDatiAnagraC(dbc, qR[2], new Hashtable<String, Object>());
		assertEquals("80276000001234567890 AOK-BY H123456789 2027-12-31", h.get("team_numero") + " " + h.get("team_id_istituz") + " " + h.get("team_id_personale") + " " + h.get("team_dt_scad"));
		assertNull(h.get("cod_med"));
	}

	@Test
	void numeroCartellaECodiceMedico() throws Exception {
		au.setNCartella(dbc, qR[4]);
		assertEquals(9, qR[4].getAssistito().getnCartella());
		DBSQLException e = assertThrows(DBSQLException.class, () -> au.setNCartella(dbc, qR[1]));
		assertEquals("Assistito non presente", e.getMessage());

		au.setCodMedico(dbc, qR[0]);
		assertEquals("0042", qR[0].getMedicoCurante().getCodice());
		au.setCodMedico(dbc, qR[1]);
		assertNull(qR[1].getMedicoCurante().getCodice());
	}

	@Test
	void esenzioniDellAssistitoSostituite() throws Exception {
		sql("INSERT INTO esenzioni VALUES ('048', 'NEOPLASIE'), ('OLD', 'VECCHIA')",
			"INSERT INTO anagra_esenzioni (cod_usl, cod_esenzione) VALUES ('APC0001', 'OLD'), ('APC0001', '048'), ('APC0002', '048')");
		// Afterwards APC0001 should hold only the response's 048 and E01 with their dates, OLD
		// should be gone from it, and APC0002 should be untouched. The esenzioni table gains E01
		// with the response's description, while 048 keeps NEOPLASIE.
		au.gestisciEsenzioniAssistito(dbc, "APC0001", qR[0].getEsenzioni());
		assertEquals(List.of("APC0001 048 2015-01-01 2025-12-31", "APC0001 E01 2020-01-01 null", "APC0002 048 null null"),
			righe("SELECT * FROM anagra_esenzioni ORDER BY cod_usl, cod_esenzione"));
		assertEquals(List.of("048 NEOPLASIE", "E01 ETA E REDDITO", "OLD VECCHIA"), righe("SELECT * FROM esenzioni ORDER BY cod_esenzione"));
	}

	@Test
	void medicoInseritoDaiDatiAnagrafici() throws Exception {
		Hashtable<String, Object> h = au.creaDatiAnagraC(dbc, qR[0], new Hashtable<String, Object>());
		au.inserisciMedico(dbc, h, "0099");
		assertEquals(List.of("0099 BIANCHI LUCA BNCLCU60A01G702Y MMG 2010-01-01"), righe("SELECT * FROM medici WHERE mecodi = '0099'"));
	}

	/**
	 * Keys and values alternate, and keys must be Strings. Hashtable refuses null values, and an
	 * odd count of arguments throws ArrayIndexOutOfBoundsException.
	 */
	static Hashtable<String, Object> h(Object... kv) {
		Hashtable<String, Object> h = new Hashtable<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			h.put((String) kv[i], kv[i + 1]);
		return h;
	}

	@Test
	void variazioneAnagrafica() {
		Date mattina = new Date(Date.valueOf("2024-01-10").getTime() + 3600000), sera = new Date(mattina.getTime() + 36000000);
		Hashtable<String, Object> old = h("cognome", "ROSSI ", "nome", "MARIO", "n_cartella", 7, "datans", mattina, "data_variazione", "x");
		// mattina is 01:00 and sera 11:00 of 2024-01-10, local time. No change is expected for a
		// trailing blank in cognome, an empty new nome, the same day at another hour, or a
		// different data_variazione.
		assertFalse(au.esisteVariazioneAnag(h("cognome", "ROSSI", "nome", "", "n_cartella", 7, "datans", sera, "data_variazione", "y"), old));
		assertTrue(au.esisteVariazioneAnag(h("cognome", "ROSSO"), old));
		assertTrue(au.esisteVariazioneAnag(h("n_cartella", 8), old));
		assertTrue(au.esisteVariazioneAnag(h("datans", Date.valueOf("2024-01-11")), old));
		assertTrue(au.esisteVariazioneAnag(h("data_chiusura", sera), old));
	}
}
