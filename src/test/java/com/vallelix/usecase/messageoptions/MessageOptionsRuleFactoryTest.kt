/*
 * Checks which message options MessageOptionsRuleFactory finds applicable to a poll. poll builds a
 * poll with notifications on, comments disabled, not ended, voted and edited, varying only the
 * lock, the pin, the recipients and deletion. applies asks the factory for one option's rule. By
 * default it uses a network with pin_update and translations on, no translation shown and nothing
 * ignored.
 */
package com.vallelix.usecase.messageoptions

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.OptionType.COMMENTABLE
import com.vallelix.module.data.model.domain.OptionType.DELETE
import com.vallelix.module.data.model.domain.OptionType.EDIT
import com.vallelix.module.data.model.domain.OptionType.EDIT_HISTORY
import com.vallelix.module.data.model.domain.OptionType.NOTIFICATIONS_OFF
import com.vallelix.module.data.model.domain.OptionType.PIN
import com.vallelix.module.data.model.domain.OptionType.REMOVE_TRANSLATION
import com.vallelix.module.data.model.domain.OptionType.REPORT
import com.vallelix.module.data.model.domain.OptionType.TRANSLATE
import com.vallelix.module.data.model.domain.OptionType.UNLOCK
import com.vallelix.module.data.model.domain.OptionType.UNPIN
import com.vallelix.module.data.model.domain.PollModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.RestrictionState
import com.vallelix.module.data.model.domain.TranslationModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageOptionsRuleFactoryTest {
    private val network = NetworkResponse(listOf("pin_update"), isTranslationsEnabled = true)

    private fun poll(locked: Boolean = false, pinned: Boolean? = null, recipients: List<RecipientModel> = emptyList(), deleted: Boolean = false) =
        PollModel(true, RestrictionState(locked, isCommentsDisabled = true), false, true, recipients, pinned, deleted, isEdited = true)

    private fun group(type: GroupType) = listOf(RecipientModel("group", "Group", RecipientModel.Type.GROUP, groupType = type))

    private fun applies(
        type: OptionType,
        message: MessageModel,
        network: NetworkResponse = this.network,
        translation: TranslationModel? = null,
        ignoring: Set<OptionType> = emptySet(),
    ) = MessageOptionsRuleFactory().provideRule(type, message, network, translation, ignoring).isApplicable()

    @Test
    fun provideRuleGivesEachOptionTheRuleForTheMessage() {
        // The options are listed in OptionType's declared order. A locked poll gets UNLOCK rather
        // than LOCK and, with no translation, TRANSLATE rather than REMOVE_TRANSLATION. Neither
        // PIN nor UNPIN appears, because the poll has no recipients.
        assertEquals(
            listOf(NOTIFICATIONS_OFF, EDIT, COMMENTABLE, UNLOCK, DELETE, EDIT_HISTORY, TRANSLATE, REPORT),
            OptionType.values().filter { applies(it, poll(locked = true)) },
        )
    }

    @Test
    fun pinAndUnpinNeedThePermissionAndTheNetworkOrADepartmentLevel() {
        // PIN applies to a department group or to the whole network. It does not apply with no
        // recipients, to an already pinned business unit poll, or when the network lacks the
        // permission.
        assertTrue(applies(PIN, poll(recipients = group(GroupType.DEPARTMENT))))
        assertTrue(applies(PIN, poll(recipients = listOf(RecipientModel("network", "All", RecipientModel.Type.NETWORK)))))
        assertFalse(applies(PIN, poll()))
        assertFalse(applies(PIN, poll(pinned = true, recipients = group(GroupType.BUSINESS_UNIT))))
        assertFalse(applies(PIN, poll(recipients = group(GroupType.DEPARTMENT)), NetworkResponse(emptyList(), true)))
        // UNPIN needs the poll to be pinned. A local department group also qualifies.
        assertTrue(applies(UNPIN, poll(pinned = true, recipients = group(GroupType.LOCAL_DEPARTMENT))))
        assertTrue(applies(UNPIN, poll(pinned = true, recipients = group(GroupType.DEPARTMENT))))
        assertFalse(applies(UNPIN, poll(recipients = group(GroupType.BUSINESS_UNIT))))
    }

    @Test
    fun translateIsOfferedOnlyWhileNoTranslationIsShown() {
        val translation = TranslationModel("Hallo")
        assertFalse(applies(TRANSLATE, poll(), translation = translation))
        assertTrue(applies(REMOVE_TRANSLATION, poll(), translation = translation))
        assertFalse(applies(REMOVE_TRANSLATION, poll(deleted = true), translation = translation))
        // Ignoring REMOVE_TRANSLATION also withholds TRANSLATE.
        assertFalse(applies(TRANSLATE, poll(), ignoring = setOf(REMOVE_TRANSLATION)))
        assertFalse(applies(TRANSLATE, poll(deleted = true)))
        // When the network's translations setting is null, TRANSLATE is withheld, the same as when
        // it is off.
        assertFalse(applies(TRANSLATE, poll(), NetworkResponse(emptyList(), null)))
    }
}
