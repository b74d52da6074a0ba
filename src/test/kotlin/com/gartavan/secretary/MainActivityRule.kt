package com.gartavan.secretary

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The screen tests' compose rule. The screens' coroutines run on a StandardTestDispatcher, so that
 * after withContext(Dispatchers.IO) they go on on the main thread, as on a phone, and not on the IO
 * thread while the main thread composes. After each test the main looper is drained: Robolectric drops
 * its queue between tests, and a dispatch of Compose's AndroidUiDispatcher left in it would never run.
 */
@OptIn(ExperimentalTestApi::class)
class MainActivityRule private constructor(
    private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>,
) : ComposeContentTestRule by compose {
    constructor() : this(createAndroidComposeRule<MainActivity>(StandardTestDispatcher()))

    val activity: MainActivity get() = compose.activity

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try {
            compose.apply(base, description).evaluate()
        } finally {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
