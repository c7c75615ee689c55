// Stand-in for the maker's DAO library (com.meldaria.dao), which is not available:
// the base of the application's value objects.
package com.meldaria.dao.client.vo;

import java.io.Serializable;

public abstract class GenericVO implements Serializable {

	/** Fills the fields that are read from other tables. */
	public abstract void populateLookupFields() throws Exception;
}
