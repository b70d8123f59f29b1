package com.vallelix.usecase.messageoptions

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RestrictableModel

// True only when the message is restrictable and not locked.
class LockCheck(private val messageModel: MessageModel) : () -> Boolean {
    /**
     * Unknown lock state gives false here and in UnlockCheck.
     */
    override fun invoke(): Boolean {
        val isLocked = (messageModel as? RestrictableModel)?.restrictionState?.isLocked
        return isLocked == false
    }
}
