/*
 * Base DAO that rewrites String arguments before inserts and updates reach F9JdbcDao. Each
 * surrogate pair, which is a four-byte UTF-8 character, becomes one U+FFFD, and arguments of any
 * other type pass through unchanged.
 */
package com.syratec.db.dao;

import com.syratec.db.util.DBConnType;

import java.util.Arrays;

import org.springframework.jdbc.support.KeyHolder;

public abstract class Utf4bFilterF9JdcDao extends F9JdbcDao {

    protected Utf4bFilterF9JdcDao(F9JdbcOperations  jdbcOperations, long tenantId, DBConnType connType) {
        super(jdbcOperations, tenantId, connType);
    }

    @Override
    public KeyHolder insert(final String sql, final Object[] args) {
        Object[] filteredArgs = replaceUtf4b(args);
        return super.insert(sql, filteredArgs);
    }

    @Override
    public int update(final String sql, final Object... args) {
        Object[] filteredArgs = replaceUtf4b(args);
        return super.update(sql, filteredArgs);
    }


    /**
     * Builds a new array, so the caller's args array is left untouched. A null args array makes
     * Arrays.stream throw a NullPointerException.
     */
    private static Object[] replaceUtf4b(final Object[] args) {
        return Arrays.stream(args)
                .map((obj) ->
                        (obj instanceof String ? replaceUtf4b((String) obj) : obj))
                .toArray();
    }

    private static String replaceUtf4b(final String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            if (Character.isSurrogate(value.charAt(i))) {
                // This character is part of a surrogate pair (a 4-byte UTF-8 character);
                // the whole pair is replaced by a single replacement character.
                if (Character.isHighSurrogate(value.charAt(i))) {
                    sb.append('\uFFFD'); // Unicode Replacement Character
                }
            } else {
                sb.append(value.charAt(i));
            }
        }
        return sb.toString();
    }

}
