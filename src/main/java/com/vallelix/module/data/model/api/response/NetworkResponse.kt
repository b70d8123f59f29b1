/*
 * Holds a network's permission strings; hasPermission is an exact, case-sensitive membership test.
 */
package com.vallelix.module.data.model.api.response

data class NetworkResponse(val permissions: List<String>, val isTranslationsEnabled: Boolean?) {
    fun hasPermission(permission: String): Boolean = permission in permissions
}
