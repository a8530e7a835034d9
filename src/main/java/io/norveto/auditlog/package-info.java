/**
 * Applies RegisterType to the whole io.norveto.auditlog package instead of to individual classes.
 */
@RegisterType
package io.norveto.auditlog;

import io.norveto.common.serialization.RegisterType;
