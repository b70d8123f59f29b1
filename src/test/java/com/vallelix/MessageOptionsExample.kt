/*
 * Prints which of five poll options apply, once for a locked poll and once for an unlocked one.
 * Each option's rule comes from the factory, given a network with the pin_update permission and
 * translations on, no translation shown and nothing ignored. It asserts nothing, so its output is
 * read by eye.
 */
package com.vallelix

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.PollModel
import com.vallelix.module.data.model.domain.RestrictionState
import com.vallelix.usecase.messageoptions.MessageOptionsRuleFactory
import org.junit.Test

/** The README's example of job 12. */
class MessageOptionsExample {
    @Test
    fun printOptions() {
        val factory = MessageOptionsRuleFactory()
        val network = NetworkResponse(permissions = listOf("pin_update"), isTranslationsEnabled = true)
        for (locked in listOf(true, false)) {
            val poll = PollModel(
                notificationsEnabled = true,
                restrictionState = RestrictionState(isLocked = locked, isCommentsDisabled = false),
                isEnded = false,
                hasUserVoted = true,
            )
            val options = listOf(OptionType.LOCK, OptionType.UNLOCK, OptionType.END_POLL, OptionType.UN_VOTE, OptionType.TRANSLATE)
                .filter { factory.provideRule(it, poll, network, null, emptySet()).isApplicable() }
            println("locked poll: $locked, options: $options")
        }
    }
}
