/*
 * Runs searches on the central registry through AnagUtils.ricercaSuAnagCentrale and
 * QryAnagraficaHL7, against a ServerAPC started once on a free local port with
 * stubs/apc/assistiti.xml. avvia copies the conf/ settings into a temporary directory, rewrites
 * http.url to that port, and points the static root directories of QryAnagraficaHL7,
 * Sa4Hl7ResponseParser and QryAnagHL7Properties there. Being static, these stay in force for later
 * test classes in the same JVM. The tests check field mapping, filters, concurrency, open file
 * handles and sort orders; the last two call the parser directly on hand-written bodies.
 */
package it.dorraren.anagraficaHL7;

import static org.junit.jupiter.api.Assertions.*;

import it.dorraren.anagraficaHL7.model.Assistito;
import it.dorraren.anagraficaHL7.model.Medico;
import it.dorraren.anagraficaHL7.model.PatientResponse;
import it.dorraren.anagraficaHL7.model.QueryFilter;
import it.dorraren.anagraficaHL7.model.QueryResponse;
import it.pisa.caribel.http.HttpMessage;
import it.pisa.caribel.http.TemporaryFailureException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import apc.ServerAPC;

/** Ricerca sull'anagrafe centrale (sostituto in stubs/) con le impostazioni di conf/ */
class RicercaAnagraficaTest {

	static ServerAPC apc;

	@BeforeAll
	static void avvia(@TempDir Path dir) throws Exception {
		// Port 0 lets the system pick a free port; getPorta returns the one actually bound.
		apc = ServerAPC.avvia(0, "stubs/apc/assistiti.xml");
		Files.copy(Path.of("conf/msgAnagHL7.properties"), dir.resolve("msgAnagHL7.properties"));
		Files.copy(Path.of("conf/qryAnagHL7.properties"), dir.resolve("qryAnagHL7.properties"));
		// replaceAll rewrites each http.url= line to the local server's address. Since .* stops at
		// the line end, the following lines are kept.
		Files.writeString(dir.resolve("confQryHL7.properties"), Files.readString(Path.of("conf/confQryHL7.properties"))
			.replaceAll("http.url=.*", "http.url=http://localhost:" + apc.getPorta() + "/apc"));
		// Path.toString has no trailing separator, so one is appended before the directory is
		// handed to the three classes.
		QryAnagraficaHL7.defaultRootDirectory = dir + "/";
		Sa4Hl7ResponseParser.defaultRootDirectory = dir + "/";
		QryAnagHL7Properties.setDefaultRootDirectory(dir + "/");
	}

	@AfterAll
	static void ferma() {
		apc.ferma();
	}

	/**
	 * Turns alternating field/value arguments into the form table for ricercaSuAnagCentrale. A
	 * null result means the registry answered with an error, as erroreDellAnagrafeNonDaRisposta
	 * expects.
	 */
	static PatientResponse cerca(String... campi) throws Exception {
		Hashtable<String, Object> h = new Hashtable<String, Object>();
		for (int i = 0; i < campi.length; i += 2)
			h.put(campi[i], campi[i + 1]);
		return new AnagUtils().ricercaSuAnagCentrale(h);
	}

	/**
	 * Gives "cognome nome" for each response in list order, so comparing with List.of also checks
	 * the order.
	 */
	static List<String> cognomiNomi(List<QueryResponse> l) {
		List<String> r = new ArrayList<String>();
		for (QueryResponse q : l)
			r.add(q.getAssistito().getCognome() + " " + q.getAssistito().getNome());
		return r;
	}

	static Date d(String s) {
		return Date.valueOf(s);
	}

	@Test
	void ricercaPerCognomeTrovaEntrambiIRossiConMedicoEdEsenzioni() throws Exception {
		// Lower-case "rossi" still finds both patients because ServerAPC compares names as
		// upper-cased prefixes; results keep the order of the data file.
		PatientResponse pR = cerca("cognome", "rossi");
		assertEquals(2, pR.getTotAssistiti());
		assertEquals(2, pR.getAssRestituiti());
		QueryResponse[] qR = pR.getArrayQueryResponse();
		assertEquals(List.of("ROSSI MARIO", "ROSSI ANNA"), cognomiNomi(List.of(qR)));

		Assistito mario = qR[0].getAssistito();
		assertEquals("APC0001", mario.getCodiceUsl());
		assertEquals("RSSMRA50C15G702X", mario.getCodiceFiscale());
		assertEquals("1001", mario.getCodiceRegionale());
		assertEquals("80380000001001", mario.getTesseraSanitaria());
		assertEquals("P0001", mario.getPatientId());
		assertEquals(d("1950-03-15"), mario.getDataNascita());
		assertEquals("M", mario.getSesso());
		assertEquals("050026", mario.getComuneNascita());
		assertEquals("100", mario.getCittadinanza());
		assertEquals("050111111", mario.getNumeroTelefono1());
		assertEquals("3331234567", mario.getNumeroTelefono2());
		assertTrue(mario.isCertificato());
		assertNull(mario.getDataDecesso());
		assertEquals("VIA ROMA 10 050026 PI 56100 01", mario.getIndirizzoResidenza().getVia() + mario.getIndirizzoResidenza().getCivico()
			+ " " + mario.getIndirizzoResidenza().getComune() + " " + mario.getIndirizzoResidenza().getProvincia()
			+ " " + mario.getIndirizzoResidenza().getCap() + " " + mario.getAreaResidenza());
		assertEquals("VIA GARIBALDI 3 050008 56021 02", mario.getIndirizzoDomicilio().getVia() + mario.getIndirizzoDomicilio().getCivico()
			+ " " + mario.getIndirizzoDomicilio().getComune() + " " + mario.getIndirizzoDomicilio().getCap() + " " + mario.getAreaAssistenza());

		Medico medico = qR[0].getMedicoCurante();
		assertEquals("BIANCHI LUCA BNCLCU60A01G702Y M001 MMG", medico.getCognome() + " " + medico.getNome() + " "
			+ medico.getCodiceFiscale() + " " + medico.getCodiceRegionale() + " " + medico.getTipo());
		// The response carries only the doctor's regional code. The local code stays null until
		// setCodMedico looks it up in the archive.
		assertNull(medico.getCodice());
		assertEquals(d("2010-01-01"), medico.getDataAssegnazione());
		assertNull(medico.getDataRevoca());

		assertEquals(2, qR[0].getArrayEsenzione().length);
		assertEquals("048 PATOLOGIE NEOPLASTICHE", qR[0].getEsenzioni().get(0).getCodice() + " " + qR[0].getEsenzioni().get(0).getDescrizione());
		assertEquals(d("2015-01-01"), qR[0].getEsenzioni().get(0).getDataInizio());
		assertEquals(d("2025-12-31"), qR[0].getEsenzioni().get(0).getDataFine());
		assertNull(qR[0].getEsenzioni().get(1).getDataFine());

		Assistito anna = qR[1].getAssistito();
		assertNull(anna.getComuneNascita());
		assertEquals("Lucca", anna.getDesComuneNascita());
		assertNull(anna.getIndirizzoDomicilio().getComune());
		assertFalse(anna.isCertificato());
		assertEquals(d("2020-06-30"), qR[1].getMedicoCurante().getDataRevoca());
		// toString of an empty Assistito must cope with every field unset.
		assertDoesNotThrow(() -> new Assistito().toString());
	}

	/**
	 * Counts this process's descriptors under /proc/self/fd (Linux only) whose resolved target is
	 * confQryHL7.properties or msgAnagHL7.properties.
	 */
	static long fileImpostazioniAperti() throws Exception {
		long n = 0;
		for (File f : new File("/proc/self/fd").listFiles())
			n += f.getCanonicalPath().matches(".*/(confQry|msgAnag)HL7.properties") ? 1 : 0;
		return n;
	}

	/**
	 * Reuses one QryAnagraficaHL7. The second filter sets only idRegionale, so getting just the
	 * third patient shows the first filter's sex F was not sent again. The count of open settings
	 * files must match before and after a query.
	 */
	@Test
	void stessaIstanzaNonRimandaICriteriPrecedentiENonLasciaFileAperti() throws Exception {
		QryAnagraficaHL7 q = new QryAnagraficaHL7();
		QueryFilter qF = new QueryFilter();
		qF.setCognome("ROSSI");
		qF.setSesso("F");
		long aperti = fileImpostazioniAperti();
		assertEquals(List.of("ROSSI ANNA"), cognomiNomi(q.cercaAnagrafica(qF).getQryResponse()));
		assertEquals(aperti, fileImpostazioniAperti());
		qF = new QueryFilter();
		qF.setIdRegionale("APC0003");
		assertEquals(List.of("MULLER HANS"), cognomiNomi(q.cercaAnagrafica(qF).getQryResponse()));
	}

	/**
	 * Forty searches run on four threads, and each result must hold both birth dates in order. Any
	 * parser state shared between threads would show up as a wrong or swapped date. f.get rethrows
	 * a task's exception wrapped in ExecutionException.
	 */
	@Test
	void ricercheContemporanee() throws Exception {
		ExecutorService es = Executors.newFixedThreadPool(4);
		List<Future<PatientResponse>> l = new ArrayList<Future<PatientResponse>>();
		for (int i = 0; i < 40; i++)
			l.add(es.submit(() -> cerca("cognome", "ROSSI")));
		es.shutdown();
		es.awaitTermination(1, TimeUnit.MINUTES);
		for (Future<PatientResponse> f : l) {
			QueryResponse[] qR = f.get().getArrayQueryResponse();
			assertEquals(List.of(d("1950-03-15"), d("1985-07-02")), List.of(qR[0].getAssistito().getDataNascita(), qR[1].getAssistito().getDataNascita()));
		}
	}

	@Test
	void ricercaPerChiaveCentraleECodiceFiscale() throws Exception {
		Assistito team = cerca("cod_usl", "APC0003").getQryResponse().get(0).getAssistito();
		assertEquals("MULLER HANS DEU", team.getCognome() + " " + team.getNome() + " " + team.getCittadinanza());
		assertEquals("80276000001234567890 AOK-BY H123456789", team.getTeamNumero() + " " + team.getTeamIstituzione() + " " + team.getTeamPin());
		assertEquals(d("2027-12-31"), team.getDtScadenzaTeam());

		// cod_usl vuoto: si cerca per codice fiscale
		List<QueryResponse> l = cerca("cod_usl", "", "afisc", "VRDGPP30E05G702W", "cognome", "ROSSI").getQryResponse();
		assertEquals(List.of("VERDI GIUSEPPE"), cognomiNomi(l));
		assertEquals(d("2024-01-10"), l.get(0).getAssistito().getDataDecesso());
		assertNull(l.get(0).getMedicoCurante());
		assertTrue(l.get(0).getEsenzioni().isEmpty());
	}

	@Test
	void ricercaPerCognomeRistrettaDaSessoDataEComuni() throws Exception {
		// The empty comunenas is dropped, because ServerAPC discards empty criteria. Prefixes r
		// and m with birth comune 050026 leave only the first patient, and a birth date one day
		// off gives zero results.
		assertEquals(List.of("ROSSI ANNA"), cognomiNomi(cerca("cognome", "ROSSI", "sesso", "F", "datans", "1985-07-02", "comunenas", "").getQryResponse()));
		assertEquals(List.of("ROSSI MARIO"), cognomiNomi(cerca("cognome", "r", "nome", "m", "comunenas", "050026").getQryResponse()));
		assertEquals(0, cerca("cognome", "ROSSI", "datans", "1985-07-03").getTotAssistiti());

		QueryFilter qF = new QueryFilter();
		qF.setCognome("k");
		qF.setComuneResidenza("050026");
		List<QueryResponse> l = new QryAnagraficaHL7().cercaAnagrafica(qF).getQryResponse();
		assertEquals(List.of("KEBE AMINA"), cognomiNomi(l));
		Assistito stp = l.get(0).getAssistito();
		assertEquals("STP0500260000123", stp.getStp());
		assertEquals(d("2026-01-01"), stp.getDtInizioStp());
		assertEquals(d("2026-06-30"), stp.getDtScadenzaStp());
	}

	@Test
	void erroreDellAnagrafeNonDaRisposta() throws Exception {
		// nessun criterio: l'anagrafe risponde AE
		assertNull(cerca("codicereg", "1001"));
	}

	@Test
	void impostazioniEOrdinamenti() throws Exception {
		assertEquals("urn:hl7-org:v2xml", QryAnagHL7Properties.getInstance().getProperty(QryAnagHL7Properties.KEY_XML_DEFAULT_NAMESPACE));
		assertEquals("no", QryAnagHL7Properties.getInstance().getProperty(QryAnagHL7Properties.KEY_VALIDATION, "yes"));

		List<QueryResponse> l = new ArrayList<QueryResponse>(cerca("cognome", "ROSSI").getQryResponse());
		l.addAll(cerca("cod_usl", "APC0005").getQryResponse());
		l.addAll(cerca("cod_usl", "APC0003").getQryResponse());
		// Collections.sort uses QueryResponse's natural order. This sort and the List.sort calls
		// below are stable, so ties keep the order they had before.
		Collections.sort(l);
		assertEquals(List.of("VERDI GIUSEPPE", "ROSSI MARIO", "MULLER HANS", "ROSSI ANNA"), cognomiNomi(l));
		// The two patients sharing a surname stay in the order the natural sort gave them.
		l.sort(new QueryResponse.cognomeOrder());
		assertEquals(List.of("MULLER HANS", "ROSSI MARIO", "ROSSI ANNA", "VERDI GIUSEPPE"), cognomiNomi(l));
		// Cartella numbers 10, 9, 8, 7 follow the surname order, so nCartellaOrder, ascending,
		// reverses the list to 7, 8, 9, 10.
		for (int i = 0; i < l.size(); i++)
			l.get(i).getAssistito().setnCartella(10 - i);
		l.sort(new QueryResponse.nCartellaOrder());
		assertEquals(List.of("VERDI GIUSEPPE", "ROSSI ANNA", "ROSSI MARIO", "MULLER HANS"), cognomiNomi(l));
	}

	static Object risposta(int stato, String corpo) throws Exception {
		return new Sa4Hl7ResponseParser().parseResponse(new HttpMessage(), new ByteArrayInputStream(corpo.getBytes()), stato, "http://localhost/apc", null);
	}

	static final String BUSTA = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	/**
	 * QAK.4 says 60 found and QAK.5 says 50 returned, yet only one group is present. The test
	 * expects both counts to be read but no list of responses.
	 */
	@Test
	void rispostaConPiuAssistitiDiQuelliRestituitiDaSoloITotali() throws Exception {
		String adr = "<hl7:Response xmlns:hl7=\"h\"><hl7:Message><![CDATA[<ADR_A19><MSA><MSA.1>AA</MSA.1></MSA><QAK><QAK.4>60</QAK.4><QAK.5>50</QAK.5></QAK>"
			+ "<G><PID><PID.5><XPN.1><FN.1>ROSSI</FN.1></XPN.1></PID.5></PID><PV1/></G></ADR_A19>]]></hl7:Message></hl7:Response>";
		PatientResponse pR = (PatientResponse) ((Hashtable<?, ?>) risposta(200, String.format(BUSTA, adr))).get("PatientResponse");
		assertEquals(60, pR.getTotAssistiti());
		assertEquals(50, pR.getAssRestituiti());
		assertNull(pR.getQryResponse());
	}

	/**
	 * A SOAP fault with status 200, status 503 with an empty body, and a body that is not XML must
	 * each raise TemporaryFailureException.
	 */
	@Test
	void faultSoapErroreHttpERispostaNonXmlSonoErroriTemporanei() {
		assertThrows(TemporaryFailureException.class, () -> risposta(200, String.format(BUSTA, "<soapenv:Fault><faultstring>x</faultstring></soapenv:Fault>")));
		assertThrows(TemporaryFailureException.class, () -> risposta(503, String.format(BUSTA, "")));
		assertThrows(TemporaryFailureException.class, () -> risposta(200, "Service Unavailable"));
	}
}
