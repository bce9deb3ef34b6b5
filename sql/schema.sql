-- Tabelle dell'archivio locale lette e scritte da AnagUtils (H2)

CREATE TABLE cartella (
	n_cartella INTEGER,
	cod_usl VARCHAR(20),
	cognome VARCHAR(60),
	nome VARCHAR(60),
	data_nasc DATE,
	cod_com_nasc VARCHAR(6),
	sesso VARCHAR(1),
	cod_fisc VARCHAR(16),
	cod_reg VARCHAR(20),
	cittadinanza VARCHAR(10),
	idregionale VARCHAR(20),
	data_decesso DATE,
	data_chiusura DATE,
	motivo_chiusura VARCHAR(1)
);

CREATE TABLE comuni (
	codice VARCHAR(6),
	cod_areadis VARCHAR(10)
);

CREATE TABLE comuni_nascita (
	codice VARCHAR(6),
	descrizione VARCHAR(60),
	data_inizio DATE,
	data_fine DATE
);

CREATE TABLE medici (
	mecodi VARCHAR(10),
	mecogn VARCHAR(60),
	menome VARCHAR(60),
	mefisc VARCHAR(16),
	metipo VARCHAR(10),
	dt_scelta_medico DATE
);

CREATE TABLE esenzioni (
	cod_esenzione VARCHAR(10),
	descrizione VARCHAR(100)
);

CREATE TABLE anagra_esenzioni (
	cod_usl VARCHAR(20),
	cod_esenzione VARCHAR(10),
	es_data_inizio DATE,
	es_data_fine DATE
);
