/*
 * Lets the user pick a start and end time for a quiet period on four wheels (start hour, start
 * minute, end hour, end minute), shows both as HH:mm and says whether the period runs into the
 * next day. The four time fields are the shared state: each wheel's listener writes one of them
 * and then calls updateTimeTv. The header's confirm action posts the chosen times on LiveEventBus
 * under EVENT_UPDATE_PUSH_TIME and closes the host activity.
 */
package com.mivirix.app.ui.page.push

import android.widget.TextView
import app.oupespower.app.R
import com.jeremyliao.liveeventbus.LiveEventBus
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.common.utils.getResString
import com.zyyoona7.wheel.IWheelEntity
import com.zyyoona7.wheel.WheelView

@LayoutId(R.layout.fragment_push_add_disturb)
class PushAddDisturbFragment : BaseFragment() {

    /**
     * One wheel row: an hour or minute number shown zero-padded to two digits, with two spaces on
     * each side.
     */
    class WheelEntity(val value: Int) : IWheelEntity {
        val space = "  "
        override fun getWheelText(): String {
            // For example, value 7 shows as "  07  " and value 15 shows as "  15  ".
            return if (value < 10) "${space}0${value}${space}" else "${space}${value}${space}"
        }

    }

    @BindView(R.id.start_hour)
    lateinit var uiStartHour: WheelView<WheelEntity>

    @BindView(R.id.start_min)
    lateinit var uiStartMin: WheelView<WheelEntity>

    @BindView(R.id.end_hour)
    lateinit var uiEndHour: WheelView<WheelEntity>

    @BindView(R.id.end_min)
    lateinit var uiEndMin: WheelView<WheelEntity>

    @BindView(R.id.start_time_tv)
    lateinit var uiStartTv: TextView

    @BindView(R.id.end_time_tv)
    lateinit var uiEndTv: TextView

    @BindView(R.id.end_time_tip_tv)
    lateinit var uiEndTimeTipTv: TextView

    /**
     * Both lists start at 0, so an entry's index equals its value, and a time value can be passed
     * straight to setSelectedItemPosition.
     */
    private val hours = (0..23).map {
        WheelEntity(it)
    }

    private val mins = (0..59).map {
        WheelEntity(it)
    }

    /**
     * The defaults give a 23:00 to 07:00 period, which crosses midnight.
     */
    var startHour = 23
    var startMin = 0
    var endHour = 7
    var endMin = 0

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(
            getString(R.string.app_text601),
            getString(R.string.app_text602),
            {
                // Receivers get a two-element array: index 0 is (startHour, startMin) and index 1
                // is (endHour, endMin).
                LiveEventBus.get<Array<Pair<Int, Int>>>(EVENT_UPDATE_PUSH_TIME)
                    .post(
                        arrayOf(
                            Pair(startHour, startMin),
                            Pair(endHour, endMin)
                        )
                    )
                activity?.finish()
            }
        )

        // The data is set before any wheel position is selected, so positions such as 23 or 59
        // fall inside each list.
        uiStartHour.setData(hours)
        uiStartMin.setData(mins)
        uiEndHour.setData(hours)
        uiEndMin.setData(mins)

        uiStartHour.setSelectedItemPosition(startHour)
        uiEndHour.setSelectedItemPosition(endHour)
        uiStartMin.setSelectedItemPosition(startMin)
        uiEndMin.setSelectedItemPosition(endMin)

        uiStartHour.setOnItemSelectedListener { wheelView, data, position ->
            startHour = wheelView.data[position].value
            updateTimeTv()
        }

        uiEndHour.setOnItemSelectedListener { wheelView, data, position ->
            endHour = wheelView.data[position].value
            updateTimeTv()
        }

        uiStartMin.setOnItemSelectedListener { wheelView, data, position ->
            startMin = wheelView.data[position].value
            updateTimeTv()
        }

        uiEndMin.setOnItemSelectedListener { wheelView, data, position ->
            endMin = wheelView.data[position].value
            updateTimeTv()
        }
        // Fills in the labels from the defaults before any wheel is touched.
        updateTimeTv()
    }

    private fun setEndMinRange(position: Int) {
        val data = mins.subList(position, mins.size)
        uiEndMin.setData(data)
        val minEntity = data.find { it.value == endMin }
        if (minEntity != null) {
            endMin = minEntity.value
            uiEndMin.setSelectedItemPosition(data.indexOf(minEntity))
        } else {
            endMin = startMin
            uiEndMin.setSelectedItemPosition(0)
        }
    }

    private fun setEndHourRange(position: Int) {
        val data = hours.subList(position, hours.size)
        uiEndHour.setData(data)
        val hourEntity = data.find { it.value == endHour }
        if (hourEntity != null) {
            endHour = hourEntity.value
            uiEndHour.setSelectedItemPosition(data.indexOf(hourEntity))
        } else {
            endHour = startHour
            uiEndHour.setSelectedItemPosition(0)
        }
    }

    private fun updateTimeTv() {
        uiStartTv.text =
            String.format("%02d:%02d", startHour, startMin)
        uiEndTv.text =
            String.format("%02d:%02d", endHour, endMin)

        // Both times become seconds since midnight. With 23:00 to 07:00, start is 82800 and end is
        // 25200, so start > end picks the crosses-midnight text. Equal times count as the same
        // day.
        val start = startHour * 60 * 60 + startMin * 60
        val end = endHour * 60 * 60 + endMin * 60

        uiEndTimeTipTv.text = getResString(
            if (start > end) {
                //跨天
                R.string.app_text606
            } else {
                //当天
                R.string.app_text605
            }
        )
    }

    companion object {

        /**
         * Key shared with the receiver, which must use the same Array<Pair<Int, Int>> type.
         */
        const val EVENT_UPDATE_PUSH_TIME = "event_update_push_time"

    }


}
