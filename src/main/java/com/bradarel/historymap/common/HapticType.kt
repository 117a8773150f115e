/*
 * Abstract feedback kinds that resolveHapticConstant maps onto platform constants.
 */
package com.bradarel.historymap.common

enum class HapticType {
    VIRTUAL_KEY,
    LONG_PRESS,
    TOGGLE_ON,
    TOGGLE_OFF,
    CONFIRM,
    REJECT,
    SEGMENT_TICK,
    SEGMENT_FREQUENT_TICK,
    GESTURE_THRESHOLD_ACTIVATE
}
