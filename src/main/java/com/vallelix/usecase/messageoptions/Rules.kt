/*
 * Decides which options a message's menu offers, with one MessageRule per option for buildRule to
 * bind to a message. The object rules look at the message itself: its type and whether it is
 * deleted. The class rules take flags or a model at construction; apart from the poll and event
 * type checks, they decide without reading the message argument.
 */
package com.vallelix.usecase.messageoptions

import com.vallelix.module.data.model.domain.DeletableModel
import com.vallelix.module.data.model.domain.EditableModel
import com.vallelix.module.data.model.domain.HasEventModel
import com.vallelix.module.data.model.domain.HasPollModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.ui.fragments.options.message.MessageRule

/**
 * A message that is not a DeletableModel counts as not deleted.
 */
private fun MessageModel.isDeleted() = (this as? DeletableModel)?.isDeleted == true

object DeleteRule : MessageRule {
    override fun isApplicable(message: MessageModel) = !message.isDeleted()
}

object EditRule : MessageRule {
    /**
     * Example: an EditableModel whose isDeleted is true gives false.
     */
    override fun isApplicable(message: MessageModel) = message is EditableModel && !message.isDeleted()
}

object ReportMessageRule : MessageRule {
    override fun isApplicable(message: MessageModel) = !message.isDeleted()
}

class EndPollRule(private val isEnded: Boolean, private val isLocked: Boolean) : MessageRule {
    /**
     * The poll type comes from the message, but ended and locked come from the constructor.
     */
    override fun isApplicable(message: MessageModel) = message is HasPollModel && !isEnded && !isLocked
}

class LockRule(private val model: MessageModel) : MessageRule {
    /**
     * This rule and the next three each decide by invoking a check built on the constructor's
     * model; the message argument is not read.
     */
    override fun isApplicable(message: MessageModel) = LockCheck(model)()
}

class UnlockRule(private val model: MessageModel) : MessageRule {
    override fun isApplicable(message: MessageModel) = UnlockCheck(model)()
}

class CommentOnRule(private val model: MessageModel) : MessageRule {
    override fun isApplicable(message: MessageModel) = CommentOnCheck(model)()
}

class CommentOffRule(private val model: MessageModel) : MessageRule {
    override fun isApplicable(message: MessageModel) = CommentOffCheck(model)()
}

class NotificationOnRule(private val model: MessageModel) : MessageRule {
    /**
     * On and off read the same flag, so exactly one of the pair applies to a given model.
     */
    override fun isApplicable(message: MessageModel) = !model.notificationsEnabled
}

class NotificationOffRule(private val model: MessageModel) : MessageRule {
    override fun isApplicable(message: MessageModel) = model.notificationsEnabled
}

class PinRule(
    private val isPinAllowed: Boolean,
    private val isOwnNetWork: Boolean,
    private val hasForwardedLevelDepartment: Boolean,
    private val isUnpinned: Boolean,
) : MessageRule {
    /**
     * Example: pin allowed, unpinned, not own network but with a forwarded level department gives
     * true. With both of the last two false, it gives false.
     */
    override fun isApplicable(message: MessageModel) =
        isPinAllowed && isUnpinned && (isOwnNetWork || hasForwardedLevelDepartment)
}

class UnpinRule(
    private val isUnpinAllowed: Boolean,
    private val isOwnNetWork: Boolean,
    private val hasForwardedLevelDepartment: Boolean,
    private val isPinned: Boolean,
) : MessageRule {
    override fun isApplicable(message: MessageModel) =
        isUnpinAllowed && isPinned && (isOwnNetWork || hasForwardedLevelDepartment)
}

class UnVoteRule(private val hasUserVoted: Boolean, private val isLocked: Boolean, private val isEnded: Boolean) : MessageRule {
    override fun isApplicable(message: MessageModel) = hasUserVoted && !isLocked && !isEnded
}

class CancelEventRule(private val isCancelled: Boolean) : MessageRule {
    /**
     * For an event message, exactly one of Cancel and Reinstate applies; for any other message,
     * neither does.
     */
    override fun isApplicable(message: MessageModel) = message is HasEventModel && !isCancelled
}

class ReinstateEventRule(private val isCancelled: Boolean) : MessageRule {
    override fun isApplicable(message: MessageModel) = message is HasEventModel && isCancelled
}

class EditHistoryRule(private val isEdited: Boolean) : MessageRule {
    override fun isApplicable(message: MessageModel) = isEdited
}

/** Translation is offered for a live message on a network with translations, while none is shown. */
class TranslateRule(
    private val isDeleted: Boolean,
    private val isAutomaticTranslationsEnabled: Boolean,
    private val translationModel: TranslationModel?,
    private val hasTranslation: Boolean,
) : MessageRule {
    override fun isApplicable(message: MessageModel) =
        !isDeleted && isAutomaticTranslationsEnabled && translationModel == null && !hasTranslation
}

class ShowOriginalContentRule(private val translationModel: TranslationModel?, private val isDeleted: Boolean) : MessageRule {
    /**
     * Needs a translation model where TranslateRule needs none, so the two never both apply for
     * the same model.
     */
    override fun isApplicable(message: MessageModel) = translationModel != null && !isDeleted
}
