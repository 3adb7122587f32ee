@file:JvmName("PermissionConnectorKt")

package de.braretix.authorization.connector

import de.braretix.authorization.id.ItemId
import de.braretix.permission.client.model.Role

// The item id follows the '@' in the role string
fun Role.toItemId(): ItemId = ItemId.fromString(this.asString().substringAfter('@'))
