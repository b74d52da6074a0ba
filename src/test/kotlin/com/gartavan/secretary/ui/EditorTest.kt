/*
 * Creates an event with the 新建日程 button, reopens it from the calendar to edit its title and time,
 * then deletes it through the confirm dialog. After each step it checks Core.events. openDay moves
 * to next month, taps the 15th and opens the event, then waits for 删除 before any field is touched.
 */
package com.gartavan.secretary.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.gartavan.secretary.MainActivityRule
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Status
import com.gartavan.secretary.util.TimeUtil
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** the 日程 FAB makes an event that shows on the calendar; tapping it edits it; 删除 asks first, then removes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EditorTest {
    @get:Rule val rule = MainActivityRule()

    private fun await(t: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Always after today, and reached with one 下个月 tap from the calendar's starting month.
     */
    private val day = LocalDate.now().plusMonths(1).withDayOfMonth(15)
    private fun openDay(title: String) {
        // Waits until 下个月 is shown before tapping it.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("下个月").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("下个月").performClick()
        rule.onNodeWithText("15").performClick()
        await(title); rule.onNodeWithText(title).performClick()
        await("编辑日程"); await("删除")            // 删除 shows once the event has loaded
    }

    @Test fun createEditDelete() {
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithContentDescription("新建日程").performClick()
        rule.onNodeWithText("标题").performTextReplacement("组会")
        rule.onNodeWithText("日期 yyyy-MM-dd").performTextReplacement(day.toString())
        rule.onNodeWithText("时间 HH:mm").performTextReplacement("10:00")
        rule.onNodeWithText("保存").performClick()
        await("日程")
        // single() fails if saving made no event or more than one.
        val e = Core.events.upcoming(10).single()
        // An event made in the editor is stored CONFIRMED right away, with the typed date and
        // time.
        assertEquals(listOf("组会", Status.CONFIRMED, TimeUtil.parseDateTime(day.toString(), "10:00")),
            listOf(e.title, e.status, e.startAt))

        // editing loads the event and changes it
        openDay("组会")
        // The fields fill in after loading, so wait until the stored time 10:00 is visible.
        rule.waitUntil(5000) { rule.onAllNodesWithText("10:00").fetchSemanticsNodes().isNotEmpty() }
        // The title field is found by its loaded text, which is why the wait above is needed.
        rule.onNodeWithText("组会").performTextReplacement("组会改期")
        rule.onNodeWithText("10:00").performTextReplacement("14:30")
        rule.onNodeWithText("保存").performClick()
        // Saving happens asynchronously, so poll the store until the new title lands.
        rule.waitUntil(5000) { Core.events.byId(e.id)?.title == "组会改期" }
        assertEquals(TimeUtil.parseDateTime(day.toString(), "14:30"), Core.events.byId(e.id)!!.startAt)

        // 删除 asks first: 取消 keeps it, 确定删除 removes it
        openDay("组会改期")
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("删除这条日程？").assertExists()
        rule.onNodeWithText("取消").performClick()
        // 取消 closes the dialog and keeps the event.
        rule.onAllNodesWithText("删除这条日程？").assertCountEquals(0)
        assertEquals("组会改期", Core.events.byId(e.id)?.title)
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确定删除").performClick()
        // The editor closes after the delete.
        rule.waitUntil(5000) { rule.onAllNodesWithText("编辑日程").fetchSemanticsNodes().isEmpty() }
        assertNull(Core.events.byId(e.id))
        rule.onNodeWithContentDescription("下个月").performClick()
        rule.onNodeWithText("15").performClick()
        // The 15th now shows an empty day.
        await("这天没有安排")
    }
}
