/*
 * Turns each message option type into a Rule by gathering flags from the message, the network
 * settings and the translation state, then passing a per-option rule object to the message's
 * buildRule. provideRule is the only entry point and picks one private helper per option. Each
 * helper narrows the message with safe casts to capability interfaces such as RestrictableModel,
 * HasPollModel or HasRecipientsModel, and treats a message lacking that capability as false. The
 * factory keeps no state, so calls may come in any order and repeat freely.
 */
package com.vallelix.usecase.messageoptions

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.DeletableModel
import com.vallelix.module.data.model.domain.EditableModel
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.HasEventModel
import com.vallelix.module.data.model.domain.HasPinModel
import com.vallelix.module.data.model.domain.HasPollModel
import com.vallelix.module.data.model.domain.HasRecipientsModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.NetworkPermission
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.PollModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.RestrictableModel
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.ui.fragments.options.message.Rule
import com.vallelix.ui.fragments.options.message.buildRule

class MessageOptionsRuleFactory {

    /**
     * network is read only by the pin, unpin and translate branches, model (the translation) only
     * by translate and remove-translation, and ignoringOptions only by translate.
     */
    fun provideRule(
        type: OptionType,
        messageModel: MessageModel,
        network: NetworkResponse,
        model: TranslationModel?,
        ignoringOptions: Set<OptionType>
    ): Rule =
        when (type) {
            // The when has no else branch, so it must name every OptionType value, and a new value
            // fails to compile until it gets a branch here.
            OptionType.NOTIFICATIONS_OFF -> notificationOffRule(messageModel)
            OptionType.NOTIFICATIONS_ON -> notificationOnRule(messageModel)
            OptionType.UN_VOTE -> unVoteRule(messageModel)
            OptionType.EDIT -> editRule(messageModel)
            OptionType.NOT_COMMENTABLE -> commentOffRule(messageModel)
            OptionType.COMMENTABLE -> commentOnRule(messageModel)
            OptionType.LOCK -> lockRule(messageModel)
            OptionType.UNLOCK -> unlockRule(messageModel)
            OptionType.END_POLL -> endPollRule(messageModel)
            OptionType.DELETE -> deleteRule(messageModel)
            OptionType.PIN -> pinRule(messageModel, network)
            OptionType.UNPIN -> unpinRule(messageModel, network)
            OptionType.CANCEL_EVENT -> cancelEventRule(messageModel)
            OptionType.REINSTATE_EVENT -> reinstateEventRule(messageModel)
            OptionType.EDIT_HISTORY -> editHistoryRule(messageModel)
            OptionType.TRANSLATE -> translateRule(messageModel, network, model, ignoringOptions)
            OptionType.REMOVE_TRANSLATION -> showOriginalContentRule(messageModel, model)
            OptionType.REPORT -> reportMessageRule(messageModel)
        }

    private fun deleteRule(model: MessageModel): Rule {
        // DeleteRule is used without any arguments, so this factory passes no message-derived
        // flags for delete; EditRule and ReportMessageRule are handled the same way.
        val rule = DeleteRule
        return model.buildRule(rule)
    }

    private fun endPollRule(model: MessageModel): Rule {
        // A message that is not restrictable or has no restriction state counts as unlocked, and
        // one that is not a HasPollModel counts as not ended.
        val isLocked = (model as? RestrictableModel)?.restrictionState?.isLocked ?: false
        val isEnded = (model as? HasPollModel)?.isEnded ?: false
        val rule = EndPollRule(
            isEnded = isEnded,
            isLocked = isLocked
        )
        return model.buildRule(rule)
    }

    private fun lockRule(model: MessageModel): Rule {
        // LockRule, UnlockRule, the comment rules and the notification rules are given the whole
        // message rather than precomputed flags.
        val rule = LockRule(model)
        return model.buildRule(rule)
    }

    private fun unlockRule(model: MessageModel): Rule {
        val rule = UnlockRule(model)
        return model.buildRule(rule)
    }

    private fun commentOnRule(model: MessageModel): Rule {
        val rule = CommentOnRule(model)
        return model.buildRule(rule)
    }

    private fun commentOffRule(model: MessageModel): Rule {
        val rule = CommentOffRule(model)
        return model.buildRule(rule)
    }

    private fun notificationOnRule(model: MessageModel): Rule {
        val rule = NotificationOnRule(model)
        return model.buildRule(rule)
    }

    private fun notificationOffRule(model: MessageModel): Rule {
        val rule = NotificationOffRule(model)
        return model.buildRule(rule)
    }

    private fun editRule(model: MessageModel): Rule {
        val rule = EditRule
        return model.buildRule(rule)
    }

    private fun pinRule(model: MessageModel, network: NetworkResponse): Rule {
        // The pin permission comes from the network alone and does not depend on the message.
        val canPin = network.hasPermission(NetworkPermission.PIN_UPDATE.permission)
        // True when any recipient has type NETWORK; a message without a recipient list, or with an
        // empty one, gives false.
        val isOwnNetwork =
            (model as? HasRecipientsModel)?.recipients?.map { it.type }
                ?.contains(RecipientModel.Type.NETWORK) ?: false
        // True if any recipient's group type is one of the three listed, e.g. recipients with
        // group types DEPARTMENT and another value give true, and no recipients gives false.
        val hasForwardedLevelDepartment =
            (model as? HasRecipientsModel)?.recipients?.map { it.groupType }?.let {
                it.contains(GroupType.BUSINESS_UNIT) ||
                    it.contains(GroupType.LOCAL_DEPARTMENT) ||
                    it.contains(GroupType.DEPARTMENT)
            } ?: false

        // A message that is not a HasPinModel counts as not pinned, so isUnpinned is true for it.
        val isNotPinned = (model as? HasPinModel)?.pinned != true

        val rule = PinRule(
            isPinAllowed = canPin,
            isOwnNetWork = isOwnNetwork,
            hasForwardedLevelDepartment = hasForwardedLevelDepartment,
            isUnpinned = isNotPinned
        )
        return model.buildRule(rule)
    }

    private fun unpinRule(model: MessageModel, network: NetworkResponse): Rule {
        // Unpinning is gated by the same PIN_UPDATE permission as pinning.
        val canUnpin = network.hasPermission(NetworkPermission.PIN_UPDATE.permission)
        val isOwnNetwork =
            (model as? HasRecipientsModel)?.recipients?.map { it.type }
                ?.contains(RecipientModel.Type.NETWORK) ?: false
        // Counts the same BUSINESS_UNIT, LOCAL_DEPARTMENT and DEPARTMENT recipients as pinRule.
        val hasForwardedLevelDepartment =
            (model as? HasRecipientsModel)?.recipients?.map { it.groupType }?.let {
                it.contains(GroupType.BUSINESS_UNIT) ||
                    it.contains(GroupType.LOCAL_DEPARTMENT) ||
                    it.contains(GroupType.DEPARTMENT)
            } ?: false

        // This is the exact negation of the check in pinRule, so for any one message isPinned here
        // and isUnpinned there are always opposite.
        val isPinned = (model as? HasPinModel)?.pinned == true

        val rule = UnpinRule(
            isUnpinAllowed = canUnpin,
            isOwnNetWork = isOwnNetwork,
            hasForwardedLevelDepartment = hasForwardedLevelDepartment,
            isPinned = isPinned
        )
        return model.buildRule(rule)
    }

    private fun unVoteRule(model: MessageModel): Rule {
        val isLocked = (model as? RestrictableModel)?.restrictionState?.isLocked ?: false
        val isEnded = (model as? PollModel)?.isEnded ?: false
        val hasUserVoted = (model as? PollModel)?.hasUserVoted ?: false
        // UnVoteRule takes its flags by position, so the order hasUserVoted, isLocked, isEnded
        // must match its constructor.
        val rule = UnVoteRule(
            hasUserVoted,
            isLocked,
            isEnded
        )
        return model.buildRule(rule)
    }

    private fun cancelEventRule(model: MessageModel): Rule {
        // Cancel and reinstate receive the same isCancelled flag; a message that is not a
        // HasEventModel counts as not cancelled for both.
        val isCancelled = (model as? HasEventModel)?.isCancelled ?: false
        val rule = CancelEventRule(isCancelled = isCancelled)
        return model.buildRule(rule)
    }

    private fun reinstateEventRule(model: MessageModel): Rule {
        val isCancelled = (model as? HasEventModel)?.isCancelled ?: false
        val rule = ReinstateEventRule(isCancelled = isCancelled)
        return model.buildRule(rule)
    }

    private fun editHistoryRule(model: MessageModel): Rule {
        // A message that is not an EditableModel counts as never edited.
        val isEdited = (model as? EditableModel)?.isEdited ?: false
        val rule = EditHistoryRule(isEdited)
        return model.buildRule(rule)
    }

    private fun translateRule(
        model: MessageModel,
        network: NetworkResponse,
        translationModel: TranslationModel?,
        ignoringOptions: Set<OptionType>
    ): Rule {
        // hasTranslation comes not from translationModel but from the caller's ignoringOptions: a
        // set holding REMOVE_TRANSLATION gives true, an empty set gives false.
        val hasTranslation = ignoringOptions.contains(OptionType.REMOVE_TRANSLATION)
        // A null isTranslationsEnabled counts as disabled, the same as false.
        val isAutomaticTranslationsEnabled = network.isTranslationsEnabled == true
        // A message that is not a DeletableModel counts as not deleted.
        val isDeleted = (model as? DeletableModel)?.isDeleted ?: false

        val rule = TranslateRule(
            isDeleted = isDeleted,
            isAutomaticTranslationsEnabled = isAutomaticTranslationsEnabled,
            translationModel = translationModel,
            hasTranslation = hasTranslation
        )
        return model.buildRule(rule)
    }

    private fun showOriginalContentRule(
        model: MessageModel,
        translationModel: TranslationModel?
    ): Rule {
        // Unlike translateRule, this passes no network setting or ignoringOptions, only the
        // translation model as given, which may be null, and the deleted flag.
        val isDeleted = (model as? DeletableModel)?.isDeleted ?: false
        val rule = ShowOriginalContentRule(
            translationModel = translationModel,
            isDeleted = isDeleted
        )
        return model.buildRule(rule)
    }

    private fun reportMessageRule(model: MessageModel): Rule {
        val rule = ReportMessageRule
        return model.buildRule(rule)
    }
}
