/*
 * Acts on the process-order reply. With rstatus true, the reply's delay is stored and the spiral
 * or door timer is stopped. The delay is 3000 ms if missing or not an int, and never below 0. Then
 * the order status is polled. An error whose code is not 20001 shows its umessage as a spiral or
 * door error. With no error, or code 20001, the voiceNote plays and processing is retried after 5
 * s.
 */
package com.meltevia.loadcell.v2UI.view

import android.os.CountDownTimer

import org.json.JSONObject

class UpdateProcessOrderRunnable(private val fragment: MobileFragment, private val res: String?): Runnable {
    override fun run() {
        // Null or unparsable input becomes an empty object, which has no rstatus and no error, so
        // it takes the retry path.
        val response = try{ JSONObject(res) } catch (e: Exception) { JSONObject() }
        if(response.optBoolean("rstatus")) {
            fragment.delay = try{ response.getInt("delay") } catch (e: Exception) { 3000 }
            // For example, a delay of -500 is stored as 0.
            if(fragment.delay < 0){
                fragment.delay = 0
            }
            if(fragment.tab_config.optBoolean("dunzo_spiral")) fragment.stopTimer() else fragment.stopDoorTimer()
            fragment.orderStatusPoll()
        }
        else {
            val error = try{ response.optJSONObject("error") ?: JSONObject() } catch (e: Exception) { JSONObject()}
            if(error.length() > 0 && error.optInt("code") != 20001){
                fragment.activity?.runOnUiThread(java.lang.Runnable {
                    if (fragment.tab_config.optBoolean("dunzo_spiral")) {
                        fragment.stopTimer()
                        val msg = error.optString("umessage")
                        fragment.showSpiralError(msg)
                    } else {
                        fragment.stopDoorTimer()
                        val msg = error.optString("umessage")
                        fragment.showDoorError(msg)
                    }
                })
            }
            else {
                fragment.activity!!.runOnUiThread {
                    val voiceNote = response.optString("voiceNote")
                    if (voiceNote.isNotEmpty()) {
                        fragment.speakerbox.play(voiceNote)
                    }
                    fragment.retryTimer = object: CountDownTimer(5000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {}

                        override fun onFinish() {
                            fragment.retryProcessOrder()
                        }
                    }.start()
                }
            }
        }
    }
}
