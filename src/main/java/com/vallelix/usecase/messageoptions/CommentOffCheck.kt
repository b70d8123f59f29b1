package com.vallelix.usecase.messageoptions

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RestrictableModel

// True only when the message is restrictable and comments are explicitly enabled.
class CommentOffCheck(private val messageModel: MessageModel) : () -> Boolean {
    /**
     * A non-restrictable message or null state gives false, as in CommentOnCheck.
     */
    override fun invoke(): Boolean {
        val isCommentsDisabled =
            (messageModel as? RestrictableModel)?.restrictionState?.isCommentsDisabled
        return isCommentsDisabled == false
    }
}
