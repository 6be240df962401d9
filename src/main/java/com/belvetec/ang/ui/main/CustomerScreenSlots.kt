/*
 * Holds fixed Russian captions and icons for the customer screen as composable lambdas, so callers
 * pass ready slot content instead of building it inline. Button captions take a RowScope receiver.
 * Field labels, the country-row parts and list-item parts take no receiver. Each text goes through
 * CustomerText. The two card-content values build a ListItem from the headline, icon and chevron
 * properties declared just above them.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * Общие композабл-лямбды для CustomerScreen: подписи кнопок и полей,
 * а также содержимое карточек «Помощь и поддержка» и «Поделиться VPNBox».
 */
internal object CustomerScreenSlots {
    /**
     * Each value is created once, when the object initializes, so every composition gets the same
     * lambda instance. The RowScope receiver matches a button's content slot.
     */
    val updateAvailableButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Доступна новая версия · Обновить",
        )
    }
    val checkConnectionButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Проверить связь",
        )
    }
    val connectionHelpButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Помощь с подключением",
        )
    }
    /**
     * Unlike the button captions, this has no receiver, so it can go to slots typed as a plain
     * composable lambda.
     */
    val countrySelectionText: @Composable () -> Unit = {
        CustomerText(
            text = "Выбор страны",
        )
    }
    /**
     * The chevron is set to 24 sp. The card chevrons below give no fontSize and use CustomerText's
     * default.
     */
    val countrySelectionChevron: @Composable () -> Unit = {
        CustomerText(
            text = "›",
            fontSize = 24.sp,
        )
    }
    val contactSupportButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Написать в поддержку",
        )
    }
    /**
     * This and the other field labels have no receiver, so they fit label-type slots rather than
     * button content.
     */
    val loginFieldLabel: @Composable () -> Unit = {
        CustomerText(
            text = "Email или логин",
        )
    }
    val passwordFieldLabel: @Composable () -> Unit = {
        CustomerText(
            text = "Пароль VPNBox",
        )
    }
    val emailLoginButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Войти по почте",
        )
    }
    val emailFieldLabel: @Composable () -> Unit = {
        CustomerText(
            text = "Email",
        )
    }
    val emailCodeFieldLabel: @Composable () -> Unit = {
        CustomerText(
            text = "Код из письма",
        )
    }
    val requestNewCodeButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Запросить новый код",
        )
    }
    val loginByUsernameButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Войти по логину",
        )
    }
    val checkSubscriptionButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Проверить подписку",
        )
    }
    val logoutButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "Выйти из аккаунта",
        )
    }
    val toConnectionButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "К подключению",
        )
    }
    val supportItemHeadline: @Composable () -> Unit = {
        CustomerText(
            text = "Помощь и поддержка",
        )
    }
    /**
     * A null contentDescription leaves the icon without an accessibility label, so screen readers
     * rely on the headline text in the same ListItem.
     */
    val supportItemIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_feedback_24dp),
            contentDescription = null,
        )
    }
    val supportItemChevron: @Composable () -> Unit = {
        CustomerText(
            text = "›",
        )
    }
    /**
     * The ColumnScope receiver matches a card's content slot. The three item properties are read
     * only when this lambda runs, after the object has initialized, so their declaration order
     * relative to this value doesn't matter.
     */
    val supportCardContent: @Composable ColumnScope.() -> Unit = {
        ListItem(
            headlineContent = supportItemHeadline,
            leadingContent = supportItemIcon,
            trailingContent = supportItemChevron
        )
    }
    val shareItemHeadline: @Composable () -> Unit = {
        CustomerText(
            text = "Поделиться VPNBox",
        )
    }
    val shareItemIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_share_24dp),
            contentDescription = null,
        )
    }
    val shareItemChevron: @Composable () -> Unit = {
        CustomerText(
            text = "›",
        )
    }
    /**
     * This has the same layout as supportCardContent but uses the share headline, icon and
     * chevron. Editing one card's parts leaves the other card unchanged.
     */
    val shareCardContent: @Composable ColumnScope.() -> Unit = {
        ListItem(
            headlineContent = shareItemHeadline,
            leadingContent = shareItemIcon,
            trailingContent = shareItemChevron
        )
    }
    /**
     * Like the other RowScope captions, this supplies only the label text. The caller's button
     * provides the click handling and styling.
     */
    val aboutButtonText: @Composable RowScope.() -> Unit = {
        CustomerText(
            text = "О приложении и лицензии",
        )
    }
}
