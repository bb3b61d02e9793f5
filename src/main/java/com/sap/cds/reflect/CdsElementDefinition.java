/*
 * An element that may also carry a defining expression as a CQN value.
 */
package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnValue;

import java.util.Optional;

public interface CdsElementDefinition extends CdsElement {
	Optional<CqnValue> getExpression();
}
