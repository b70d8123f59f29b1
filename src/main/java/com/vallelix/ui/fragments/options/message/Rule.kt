/*
 * Binds a message option's check to one message: buildRule captures its receiver, so the returned
 * Rule can answer later without being given the message.
 */
package com.vallelix.ui.fragments.options.message

import com.vallelix.module.data.model.domain.MessageModel

/** Says whether a message option applies to the message the rule was built for. */
fun interface Rule {
    fun isApplicable(): Boolean
}

/** An option's decision, before it is joined to a message by [buildRule]. */
fun interface MessageRule {
    fun isApplicable(message: MessageModel): Boolean
}

fun MessageModel.buildRule(rule: MessageRule): Rule = Rule { rule.isApplicable(this) }
