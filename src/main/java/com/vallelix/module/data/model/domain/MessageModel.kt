/*
 * Describes messages through small capability interfaces that a model mixes in, as PollModel does,
 * so code can test for one capability at a time. The enums list message types, network permissions
 * and menu options.
 */
package com.vallelix.module.data.model.domain

interface MessageModel {
    val notificationsEnabled: Boolean

    enum class Type(val type: String) { TASK("task") }
}

/**
 * Both flags are nullable, so a missing value stays distinct from false.
 */
data class RestrictionState(val isLocked: Boolean?, val isCommentsDisabled: Boolean?)

interface RestrictableModel {
    val restrictionState: RestrictionState?
}

interface HasPollModel {
    val isEnded: Boolean
}

interface HasRecipientsModel {
    val recipients: List<RecipientModel>
}

interface HasPinModel {
    /**
     * Nullable, unlike the other flags, so an unknown pin state can be told apart from false.
     */
    val pinned: Boolean?
}

interface HasEventModel {
    val isCancelled: Boolean
}

interface EditableModel {
    val isEdited: Boolean
}

interface DeletableModel {
    val isDeleted: Boolean
}

/**
 * Recipients, pin, deletion and edit state have defaults, so building a poll needs only
 * notification, restriction and voting state.
 */
data class PollModel(
    override val notificationsEnabled: Boolean,
    override val restrictionState: RestrictionState?,
    override val isEnded: Boolean,
    val hasUserVoted: Boolean,
    override val recipients: List<RecipientModel> = emptyList(),
    override val pinned: Boolean? = null,
    override val isDeleted: Boolean = false,
    override val isEdited: Boolean = false,
) : MessageModel, RestrictableModel, HasPollModel, HasRecipientsModel, HasPinModel, DeletableModel, EditableModel

data class TranslationModel(val translatedContent: String)

enum class NetworkPermission(val permission: String) { PIN_UPDATE("pin_update") }

enum class OptionType {
    NOTIFICATIONS_OFF, NOTIFICATIONS_ON, UN_VOTE, EDIT, NOT_COMMENTABLE, COMMENTABLE, LOCK, UNLOCK, END_POLL,
    DELETE, PIN, UNPIN, CANCEL_EVENT, REINSTATE_EVENT, EDIT_HISTORY, TRANSLATE, REMOVE_TRANSLATION, REPORT
}
