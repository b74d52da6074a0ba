/*
 * Drives the Compose UI through MainActivityRule on a fixed 411×891 dp screen. It seeds three
 * events next month, then later one on that month's first day. It walks through the pending
 * banner, the overview's time and priority sorts, the 重要及以上 filter and 完成, month navigation, and
 * the day list's action dialog. After each action it checks the stored status in Core.events, and
 * it waits for each text before the next click.
 */
package com.gartavan.secretary.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gartavan.secretary.MainActivityRule
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Priority
import com.gartavan.secretary.data.Status
import com.gartavan.secretary.util.TimeUtil
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** the calendar's day list, its action dialog, the pending banner, and the overview's filter, sort and 完成. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalendarTest {
    @get:Rule val rule = MainActivityRule()

    /**
     * True if any node shows the text; await and gone poll this for up to 5 seconds.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun await(t: String) = rule.waitUntil(5000) { shown(t) }
    private fun gone(t: String) = rule.waitUntil(5000) { !shown(t) }
    /**
     * The node's vertical position in the root, used to compare list order.
     */
    private fun y(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y
    /**
     * Taps the 操作 button whose parent carries the text t, then taps the named button in the dialog
     * that opens.
     */
    private fun act(t: String, button: String) {
        rule.onNode(hasContentDescription("操作") and hasParent(hasText(t))).performClick()
        rule.onNodeWithText(button).performClick()
    }

    @Test fun dayListActionsBannerAndOverview() {
        rule.onNodeWithText("稍后").performClick()
        // The 15th of next month puts the seeded events on the 15th and 20th of the same month.
        val day = LocalDate.now().plusMonths(1).withDayOfMonth(15)
        fun at(d: LocalDate, hm: String) = TimeUtil.parseDateTime(d.toString(), hm)!!
        // Inserted with no status, as are 体检 and 交房租 below; these two count as pending, while 答辩
        // is confirmed.
        val meet = Core.events.insert(Event(title = "组会", startAt = at(day, "10:00")))
        val check = Core.events.insert(Event(title = "体检", startAt = at(day, "09:00"), priority = Priority.LOW))
        val talk = Core.events.insert(Event(title = "答辩", startAt = at(day.plusDays(5), "10:00"),
            priority = Priority.URGENT, status = Status.CONFIRMED))
        Core.changed()

        // the banner opens 待确认, which lists both pending events
        await("2 个日程待确认")
        rule.onNodeWithText("2 个日程待确认").performClick()
        await("组会"); rule.onNodeWithText("体检").assertExists()
        rule.onNodeWithText("日程").performClick()

        // overview: by time, by priority, 重要及以上, then 完成
        await("总览"); rule.onNodeWithText("总览").performClick()
        await("答辩")
        // Sorted by time: 体检 at 09:00 before 组会 at 10:00 on the 15th, then 答辩 on the 20th.
        assertTrue(y("体检") < y("组会") && y("组会") < y("答辩"))
        rule.onNodeWithText("按优先级").performClick(); rule.waitForIdle()
        // Sorted by priority: URGENT 答辩, then 组会 with the default priority, then LOW 体检.
        assertTrue(y("答辩") < y("组会") && y("组会") < y("体检"))
        rule.onNodeWithText("重要及以上").performClick()
        // Only the URGENT 答辩 passes the 重要及以上 filter.
        gone("组会"); rule.onAllNodesWithText("体检").assertCountEquals(0)
        rule.onNodeWithText("答辩").performClick()
        rule.onNodeWithText("完成").performClick()
        // Once the only remaining event is marked done, the filtered list is empty and the event
        // is stored as DONE.
        await("从现在起没有安排")
        assertEquals(Status.DONE, Core.events.byId(talk)!!.status)
        rule.onNodeWithContentDescription("返回日历").performClick()

        // 下个月 selects that month's first day, whose events are loaded and listed
        Core.events.insert(Event(title = "交房租", startAt = at(day.withDayOfMonth(1), "09:00"), status = Status.CONFIRMED))
        // 交房租 was inserted without Core.changed(), yet it appears once the month change selects
        // the 1st.
        rule.onNodeWithContentDescription("下个月").performClick()
        await("交房租")

        // the day's list (week strip, so the 新建日程 button covers no card) and its action dialog
        rule.onNodeWithText("15").performClick()
        rule.onNodeWithContentDescription("收回").performClick()
        // The 15th holds 组会 and 体检; 答辩 is on the 20th.
        await("2 个安排"); rule.onNodeWithText("组会").assertExists()
        act("组会", "确认")
        // Confirming 组会 leaves only 体检 pending.
        await("1 个日程待确认")
        assertEquals(Status.CONFIRMED, Core.events.byId(meet)!!.status)
        act("体检", "取消日程")
        // The cancelled event leaves the day list.
        gone("体检"); await("1 个安排")
        assertEquals(Status.CANCELLED, Core.events.byId(check)!!.status)
        act("组会", "删除")
        await("这天没有安排")
        // 删除 removes the row itself, whereas 取消日程 only set CANCELLED.
        assertNull(Core.events.byId(meet))
    }
}
