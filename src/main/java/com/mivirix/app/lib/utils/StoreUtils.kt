/*
 * Builds the list of audio files known to the media store whose files still exist on disk, and
 * hands a non-empty result to MpaasPlayer.setCatchMusics before returning it. A single query over
 * external audio, in default sort order, feeds a row-by-row loop that copies each row into a
 * MusicPo. A bad row is skipped, a failed query returns whatever rows were gathered so far, and
 * the cursor is closed on every path.
 */
package com.mivirix.app.lib.utils

import android.annotation.SuppressLint
import android.database.Cursor
import android.provider.MediaStore
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.audio.MpaasPlayer
import java.io.File

//获取媒体库中的音频文件
object StoreUtils {
    @SuppressLint("Range")
    fun getMusics(): MutableList<MusicPo> {
        val list = mutableListOf<MusicPo>()
        var cursor: Cursor? = null
        try {
            cursor = AppInit.context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER
            )

            // A null cursor returns an empty list right away, and setCatchMusics is never called.
            if(cursor==null){
                return list
            }

            // 取得文件地址
            while (cursor.moveToNext()) {
                try {
                    val fileUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA))
                    val file =  File(fileUrl)
                    // Rows whose DATA path no longer points to an existing file are left out.
                    if(!file.exists()){
                        continue
                    }
                    // 取得文件名
                    val name = cursor.getString(
                        cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)
                    )
                    //歌手名
                    val artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST))
                    //文件大小
                    val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE))
                    //获取音频文件的时长，单位毫秒
                    val duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION))
                    val _id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID))

                    val music = MusicPo().run {
                        id = _id.toString()
                        this.name = name
                        // Converts milliseconds to whole seconds by integer division, so 215999
                        // becomes 215.
                        this.duration = duration/1000
                        this.fileUrl = fileUrl
                        this.artist = artist
                        this.size = size
                        this
                    }
                    list.add(music)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }


    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        cursor?.close()
    }

        // An empty result leaves MpaasPlayer untouched.
        if(list.size>0){
            MpaasPlayer.setCatchMusics(list)
        }
        // 返回音乐列表
        return list
}
}
