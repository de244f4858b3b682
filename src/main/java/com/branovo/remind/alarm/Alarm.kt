/*
 * Immutable value describing one alarm with its text, time and pattern id.
 */
package com.branovo.remind.alarm

data class Alarm(val id:Int, val title: String, val text: String, val hour:Int, val minutes:Int, val delay:Long, val patternId: String)
