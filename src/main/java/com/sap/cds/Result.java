/*
 * A query result that hands out its rows as a list.
 */
package com.sap.cds;

import java.util.List;

public interface Result {
	List<Row> list();
}
