package com.vallelix.usecase.messageoptions

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RestrictableModel

// True only when the message is restrictable and comments are disabled.
class CommentOnCheck(private val messageModel: MessageModel) : () -> Boolean {
    /**
     * Unknown comment state gives false here and in CommentOffCheck.
     */
    override fun invoke(): Boolean {
        val isCommentsDisabled =
            (messageModel as? RestrictableModel)?.restrictionState?.isCommentsDisabled
        return isCommentsDisabled == true
    }
}
