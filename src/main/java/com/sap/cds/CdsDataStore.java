package com.sap.cds;

import com.sap.cds.ql.cqn.CqnSelect;

/**
 * The store that runs queries; its caller hands it in.
 */
public interface CdsDataStore {
	Result execute(CqnSelect query);
}
