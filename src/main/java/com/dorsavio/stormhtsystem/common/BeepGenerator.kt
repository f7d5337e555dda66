/*
 * Synthesizes a sine tone as 16-bit mono PCM at 44100 Hz and plays it through a static AudioTrack
 * with alarm usage. getInstance hands out one shared instance, and each beep call builds and
 * starts its own new track.
 */
package com.dorsavio.stormhtsystem.common

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * ブザー音（アラーム音量で正弦波を鳴らす）
 */
class BeepGenerator private constructor() {
    companion object {
        private const val SAMPLE_RATE = 44100
        private var instance: BeepGenerator? = null

        fun getInstance(): BeepGenerator {
            if (instance == null) {
                instance = BeepGenerator()
            }
            return instance!!
        }
    }

    /**
     * count 回、hz の音を鳴らす。pattern は "音量/ms"（音量 1 が最大）
     */
    fun beep(count: Int, hz: Int, pattern: String) {
        // For example, "1/300" gives volume 1 and ms 300; a pattern without two integer parts
        // throws.
        val (volume, ms) = pattern.split("/").map { it.trim().toInt() }
        // The sample count is SAMPLE_RATE*ms/1000, so 300 ms gives 13230 samples; the amplitude is
        // Short.MAX_VALUE divided by volume, so volume 2 halves it.
        val tone = ShortArray(SAMPLE_RATE * ms / 1000) { i ->
            (sin(2 * PI * hz * i / SAMPLE_RATE) * Short.MAX_VALUE / volume).toInt().toShort()
        }
        // The buffer holds count*2 tone lengths, and tone n starts at n*tone.size*2, so a silent
        // stretch as long as the tone follows each tone: count 2 plays tone, gap, tone, gap.
        val samples = ShortArray(tone.size * count * 2)
        for (n in 0 until count) tone.copyInto(samples, n * tone.size * 2)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * 2)
            .build()
        val bytes = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(samples)
        // Static mode needs the whole buffer written before play(); the byte size is samples*2
        // because each sample takes two bytes.
        track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING)
        track.play()
    }
}
