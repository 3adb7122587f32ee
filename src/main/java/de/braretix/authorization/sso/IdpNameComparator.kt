/*
 * Orders identity provider configs by name, ignoring letter case.
 */
package de.braretix.authorization.sso

import de.braretix.authorization.sso.model.IdentityProviderConfig
import java.util.Comparator

class IdpNameComparator : Comparator<IdentityProviderConfig> {
    /**
     * Both names are lowercased first, so "Alpha" and "alpha" compare equal.
     */
    override fun compare(a: IdentityProviderConfig, b: IdentityProviderConfig): Int = compareValues(a.idpName.lowercase(), b.idpName.lowercase())
}
