/*
 * Turns each JDBC result row into a DBHostInfo from its host, port and db_name columns.
 */
package com.syratec.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class DBHostInfoRowMapper implements RowMapper<DBHostInfo> {
	@Override
	public DBHostInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Port is read as text, and the fourth argument is always false.
		return new DBHostInfo(rs.getString("host"), rs.getString("port"), rs.getString("db_name"),
				false);
	}

}
