/* Sostituto dello strato ISAS di Caribel (it.pisa.caribel.isas2), che nessun registro distribuisce: record e cursori su JDBC, solo i membri usati dal progetto. */
package it.pisa.caribel.isas2;

import it.pisa.caribel.dbinterf2.DBRecordChangedException;
import it.pisa.caribel.dbinterf2.DBSQLException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ISASConnection {

	private Connection conn;

	public ISASConnection(Connection conn) {
		this.conn = conn;
	}

	public ISASRecord newRecord(String tabella) {
		return new ISASRecord(tabella.toLowerCase());
	}

	/** La prima riga della select, o null */
	public ISASRecord readRecord(String sql) throws DBSQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? leggiRiga(rs) : null;
		}
		catch (SQLException e) {
			throw new DBSQLException(e.getMessage());
		}
	}

	public ISASCursor startCursor(String sql) throws DBSQLException {
		try {
			Statement st = conn.createStatement();
			return new ISASCursor(st, st.executeQuery(sql));
		}
		catch (SQLException e) {
			throw new DBSQLException(e.getMessage());
		}
	}

	/** Inserisce un record nuovo; aggiorna la riga da cui un record e' stato letto */
	public void writeRecord(ISASRecord dbr) throws DBSQLException, DBRecordChangedException {
		List<Object> valori = new ArrayList<Object>(dbr.campi.values());
		String sql;
		if (dbr.letti == null) {
			sql = "INSERT INTO " + dbr.tabella + " (" + String.join(", ", dbr.campi.keySet()) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(valori.size(), "?")) + ")";
		}
		else {
			sql = "UPDATE " + dbr.tabella + " SET " + String.join(" = ?, ", dbr.campi.keySet()) + " = ?" + dovePerRiga(dbr, valori);
		}
		esegui(sql, valori);
		dbr.letti = new LinkedHashMap<String, Object>(dbr.campi);
	}

	/** Cancella la riga da cui il record e' stato letto */
	public void deleteRecord(ISASRecord dbr) throws ISASMisuseException, DBSQLException, DBRecordChangedException {
		if (dbr.letti == null)
			throw new ISASMisuseException("Record non letto dal database: " + dbr);
		List<Object> valori = new ArrayList<Object>();
		esegui("DELETE FROM " + dbr.tabella + dovePerRiga(dbr, valori), valori);
		dbr.letti = null;
	}

	public String formatDbDate(String data) {
		return "DATE '" + data + "'";
	}

	static ISASRecord leggiRiga(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		ISASRecord dbr = new ISASRecord(md.getTableName(1).toLowerCase());
		for (int i = 1; i <= md.getColumnCount(); i++) {
			dbr.put(md.getColumnLabel(i), rs.getObject(i));
		}
		dbr.letti = new LinkedHashMap<String, Object>(dbr.campi);
		return dbr;
	}

	// La riga e' quella che ha ancora i valori letti
	private String dovePerRiga(ISASRecord dbr, List<Object> valori) {
		StringBuilder sb = new StringBuilder(" WHERE 1 = 1");
		for (Map.Entry<String, Object> e : dbr.letti.entrySet()) {
			if (e.getValue() == null) {
				sb.append(" AND ").append(e.getKey()).append(" IS NULL");
			}
			else {
				sb.append(" AND ").append(e.getKey()).append(" = ?");
				valori.add(e.getValue());
			}
		}
		return sb.toString();
	}

	private void esegui(String sql, List<Object> valori) throws DBSQLException, DBRecordChangedException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < valori.size(); i++) {
				ps.setObject(i + 1, valori.get(i));
			}
			if (ps.executeUpdate() == 0)
				throw new DBRecordChangedException("Nessuna riga corrisponde al record: " + sql);
		}
		catch (SQLException e) {
			throw new DBSQLException(e.getMessage());
		}
	}
}
