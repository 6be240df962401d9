package com.belvetec.ang.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

// Icon slots for the top bar, each drawn from a drawable resource with its
// accessibility description.

val SearchIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.ic_search_24dp),
        contentDescription = stringResource(R.string.acc_search)
    )
}

/**
 * Each icon is a top-level val, so every caller shares one lambda instance.
 */
val AddIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.ic_add_24dp),
        contentDescription = stringResource(R.string.acc_add)
    )
}

val MenuIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.ic_menu_24dp),
        contentDescription = stringResource(R.string.acc_open_menu)
    )
}

/**
 * The description is resolved through stringResource during composition, so it follows the current
 * locale.
 */
val ArrowBackIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.ic_arrow_back_24dp),
        contentDescription = stringResource(R.string.acc_back)
    )
}

val MoreIcon: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.ic_more_vert_24dp),
        contentDescription = stringResource(R.string.acc_more)
    )
}
