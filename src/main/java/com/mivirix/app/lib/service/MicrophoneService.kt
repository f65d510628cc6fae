/*
 * Captures microphone audio on a shared HandlerThread and reports a decibel level, and in one mode
 * a small FFT magnitude array, to callbacks set on the MicrophoneBinder from onBind.
 * startRecordAudio stores the mode, starts the thread once and posts the capture runnable. That
 * runnable finds a recorder configuration that initializes, then reads buffers while isRecording
 * stays true. stopRecordAudio clears the flag, detaches the recorder and posts its release behind
 * the loop on the same thread. Unbinding also stops and releases any recorder still held.
 */
package com.mivirix.app.lib.service

import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import com.mivirix.app.lib.utils.FFT
import kotlin.math.log10

class MicrophoneService : Service() {
    val pi = 3.1415926f
    private var length = 16
    /**
     * Mode passed to startRecordAudio, not a measured level; 91 and 93 each add one extra listener
     * call per buffer.
     */
    var decibel = 0
    /**
     * Minimum size from the last getMinBufferSize probe; it also sizes the read array, so reads
     * fill less than the recorder's buffer.
     */
    var bufferSize = 0
    var audioRecord: AudioRecord? = null
    /**
     * Set by binder calls and read by the loop on the handler thread, so a stop reaches the loop.
     */
    @Volatile
    private var isRecording = false
    var resetNum = 0

    private var isGetAudioState = false

    override fun onBind(intent: Intent?): IBinder {
        return MicrophoneBinder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        try {
            audioRecord?.stop()
            audioRecord?.release()
        }catch (e:Exception){
            e.printStackTrace()
        }
        return super.onUnbind(intent)
    }

    /**
     * Tries rates from highest to lowest, mono before stereo, 16-bit PCM, returning the first
     * recorder that initializes; the buffer is at least 819200, so a minimum of 3584 gives 819200.
     * An exception restarts the whole scan through retry.
     */
    @Synchronized
    fun findAudioRecord(): AudioRecord? {
        val mSampleRates = intArrayOf(44100, 22050, 16000, 11025, 8000)
        val mEncodings = shortArrayOf(AudioFormat.ENCODING_PCM_16BIT.toShort())
        val mChannels = shortArrayOf(AudioFormat.CHANNEL_IN_MONO.toShort(), AudioFormat.CHANNEL_IN_STEREO.toShort())

        // 去retry
        fun retry(): AudioRecord? {
            // Retries are capped at three per recording session and a recorder found by a retry
            // is returned; only stopRecordAudio resets the count.
            if (resetNum < 3) {
                resetNum++
                return findAudioRecord()
            }
            return null
        }

        for (sampleRate in mSampleRates) {
            for (encoding in mEncodings) {
                for (channel in mChannels) {
                    try {
                        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel.toInt(), encoding.toInt())
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            val bufferLength = 819200
                            val newBufferSize = Math.max(bufferSize, bufferLength)
                            // 根据音频参数，生成录音对象
                            val recorder =
                                AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel.toInt(), encoding.toInt(), newBufferSize)
                            // 检查录音类加载是否正常
                            if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                                return recorder
                            } else {
                                recorder.release()
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        // A null retry means the attempts are used up, so scanning moves on to the
                        // next combination.
                        retry()?.let { return it }
                    }
                }
            }
        }
        return null
    }

    // 不大于 iint 的最大 2 的幂
    private fun up2int(iint: Int): Int {
        // Doubling past iint then halving gives 16 -> 32 -> 16 and 20 -> 32 -> 16; below 1 the
        // result is 0.
        var num = 1
        while (num <= iint) {
            num = num shl 1
        }
        num = num shr 1
        return num
    }

    inner class MicrophoneBinder : Binder() {

        /**
         * No-op defaults let the loop invoke listeners without null checks.
         */
        var volumnDecibelsListener:(Int)->Unit = {}
        var volumnDecibelsListenerDevice:(Int)->Unit = {}

        var volumnListener93:(IntArray)->Unit = {}

        /**
         * Runs on the shared HandlerThread; without a recorder it ends and clears the
         * collecting state.
         */
        var mBackgroundRunnable1 = Runnable {
            audioRecord = findAudioRecord()
            if (audioRecord == null) {
                isGetAudioState = false
                return@Runnable
            }
            val audioData = ShortArray(bufferSize)
            try {
                audioRecord?.startRecording()
            }catch (e:java.lang.Exception){
                e.printStackTrace()
                // A recorder that fails to start leads to a fresh capture being posted with the
                // same mode.
                startRecordAudio(decibel)
                return@Runnable
            }
            while (isRecording) {
                try {
                    val r: Int = audioRecord?.read(audioData, 0, bufferSize) ?: 0
                    length = up2int(16)
                    val x: ShortArray = ShortArray(length)
                    // Only the first 16 samples feed the spectrum, giving 16 truncated magnitudes
                    // for the 93 listener.
                    System.arraycopy(audioData, 0, x, 0, length)
                    val p = DoubleArray(length)
                    for (j in 0..length - 1) {
                        p[j] = x[j].toDouble()
                    }
                    val a = IntArray(length)
                    val f = FFT(32)
                    val list: DoubleArray = f.calculateFFTMagnitude(p)
                    for (j in 0 until length) {
                        a[j] = list[j].toInt()
                    }
                    var result: Long = 0
                    for (i in 0..audioData.size - 1) {
                        result += audioData[i] * audioData[i].toLong()
                    }
                    // Mean power in decibels: four samples of 100 with r = 4 give 40000 / 4 =
                    // 10000, so 40.
                    val db: Double = 10 * log10(result / r.toDouble())
                    if (decibel == 91) {
                        volumnDecibelsListenerDevice.invoke(db.toInt())
                    }else if(decibel == 93){
                        volumnListener93.invoke(a)
                    }
                    // Called every pass after any mode-specific listener.
                    volumnDecibelsListener.invoke(db.toInt())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun isCollectAudio():Boolean{
            return this@MicrophoneService.isGetAudioState
        }

        /**
         * Replaces the listener only when a different function object is passed, as the two
         * setters below also do.
         */
        fun listenerDecibels(listener: (Int)->Unit){
            if (listener != volumnDecibelsListener){
                volumnDecibelsListener = listener
            }
        }

        fun listenerDecibelsDevice(listener: (Int)->Unit){
            if (listener != volumnDecibelsListenerDevice){
                volumnDecibelsListenerDevice = listener
            }
        }

        fun listener(listener: (IntArray)->Unit){
            if (listener != volumnListener93){
                volumnListener93 = listener
            }
        }

        /**
         * isthread1 keeps the shared thread from being started twice; each call makes a new
         * Handler on its looper.
         */
        fun startRecordAudio(decibel:Int) {
            this@MicrophoneService.decibel = decibel
            isRecording = true

            handler1.also {
                if (!isthread1){
                    isthread1 = true
                    it.start()
                }
                mHandler1 = Handler(it.looper)
                isGetAudioState = true
                mHandler1?.post(mBackgroundRunnable1)
            }
        }

        /**
         * The loop ends after its current read; removeCallbacks drops only a capture not yet
         * started, and resetting resetNum restores three retries.
         */
        fun stopRecordAudio() {
            isGetAudioState = false
            isRecording = false
            val recorder = audioRecord
            audioRecord = null
            // Released on the handler thread once the read loop has ended.
            mHandler1?.post { recorder?.release() }
            mHandler1?.removeCallbacks(mBackgroundRunnable1)
            resetNum = 0
        }
    }

    companion object {

        var isthread1 = false

        /**
         * One thread per process for every service instance, never quit here, so later starts
         * reuse its looper.
         */
        val instance1:HandlerThread = HandlerThread("AcquisitionSpectrum")

        val handler1:HandlerThread
            get() = instance1
    }

    /**
     * Null until the first startRecordAudio, so stopRecordAudio's posts do nothing before then.
     */
    private var mHandler1: Handler? = null

}
