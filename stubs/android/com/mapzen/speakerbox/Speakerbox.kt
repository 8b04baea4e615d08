// Stand-in for Mapzen's Speakerbox (com.mapzen.speakerbox). Not the library: it speaks through
// android.speech.tts.TextToSpeech; the last text played before the engine is ready is spoken once it is.
package com.mapzen.speakerbox

import android.app.Application
import android.speech.tts.TextToSpeech

class Speakerbox(application: Application) : TextToSpeech.OnInitListener {
    private var ready = false
    private var pending: CharSequence? = null
    private val tts = TextToSpeech(application, this)

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        val text = pending
        pending = null
        if (ready && text != null) play(text)
    }

    fun play(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        if (ready) tts.speak(text, TextToSpeech.QUEUE_ADD, null, text.toString()) else pending = text
    }
}
