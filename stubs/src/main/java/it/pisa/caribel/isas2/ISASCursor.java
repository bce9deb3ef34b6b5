/* Sostituto dello strato ISAS di Caribel (it.pisa.caribel.isas2), che nessun registro distribuisce: record e cursori su JDBC, solo i membri usati dal progetto. */
package it.pisa.caribel.isas2;

import it.pisa.caribel.dbinterf2.DBSQLException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ISASCursor {

	private Statement st;
	private ResultSet rs;

	ISASCursor(Statement st, ResultSet rs) {
		this.st = st;
		this.rs = rs;
	}

	public boolean next() throws DBSQLException {
		try {
			return rs.next();
		}
		catch (SQLException e) {
			throw new DBSQLException(e.getMessage());
		}
	}

	public ISASRecord getRecord() throws DBSQLException {
		try {
			return ISASConnection.leggiRiga(rs);
		}
		catch (SQLException e) {
			throw new DBSQLException(e.getMessage());
		}
	}

	public void close() throws DBSQLException {
		try {
			st.close();
		}
		catch (SQLException e) {
			throw new DBSQLException(e.getMessage());
		}
	}
}
