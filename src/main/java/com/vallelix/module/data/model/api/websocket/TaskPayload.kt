/*
 * One live task event: what happened, to which task, and optionally who completed it.
 */
package com.vallelix.module.data.model.api.websocket

import com.vallelix.module.data.model.domain.UserModel

data class TaskPayload(val event: Event, val taskEid: String, val completedBy: UserModel? = null) {
    enum class Event { CREATED, DELETED, COMPLETED, ONGOING }
}
