/*
 * Extends SQLiteQueryBuilder with helpers that each turn one column and value into a column=value
 * condition, pass it to appendWhere and return the builder for chaining.
 */
package com.allalix.moves.provider;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;

public class WhereClauseBuilder extends SQLiteQueryBuilder {

	// buffer for building column=value conditions appended to the where clause
	
	
	private StringBuilder clauseBuffer = new StringBuilder();
	
	
	public WhereClauseBuilder whereString(String column, String value) {
		// The buffer is shared by all three helpers and is cleared first, so only this one
		// condition is appended.
		clauseBuffer.setLength(0);
		// sqlEscapeString wraps the value in single quotes and doubles any inner quote, so O'Brien
		// becomes 'O''Brien'. A null value becomes the text 'null' through String.valueOf.
		clauseBuffer.append(column).append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
		this.appendWhere(clauseBuffer.toString());
		return this;
	}
	
	
	public WhereClauseBuilder whereInt(String column, int value) {
		clauseBuffer.setLength(0);
		clauseBuffer.append(column).append("=").append(value);
		this.appendWhere(clauseBuffer.toString());
		return this;
	}

	
	public WhereClauseBuilder whereLong(String column, long value) {
		clauseBuffer.setLength(0);
		clauseBuffer.append(column).append("=").append(value);
		this.appendWhere(clauseBuffer.toString());
		return this;
	}
    
}
