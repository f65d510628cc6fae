/*
 * Converts between hex commands and 40-char frames, each made of version, sequence byte, 34 data
 * chars and a CRC8. reqCmdToPkg splits an outgoing command into frames and computes each CRC.
 * respDataToPkg only slices incoming strings into their fields, so callers call verifyCrc8 on each
 * result. In the sequence byte, bit 7 marks the last frame and the low bits give the index.
 */
package com.mivirix.net.lan.ble.pojo

import com.mivirix.common.utils.julio.CRC8Util
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.lan.ble.parser.CRC8VerifyException

class BlePackage {
    var version: String = "01"
    lateinit var pkgSn :String  //1 字节，只有最高位有使用到，为1是最后一个包
    lateinit var data: String  // 有效数据内容，一个包最大为17字节
    lateinit var crc8 :String

    var pkgIndex :Int = -1
       get() {
           // -1 means not yet computed, and the result is cached on first read; pkgSn must be set
           // first or lateinit throws.
           if (field == -1) {
               val str = pkgSn.removePrefix("0")
               val sn = when {
                   str.isBlank() -> "0"
                   else -> str
               }.toInt(16)

               // (sn or 0x80) xor 0x80 clears bit 7, so sequence "85" gives 0x85, then 0x85, then
               // 0x05, which is index 5.
               field = sn or 0b1000_0000  xor 0b1000_0000
           }
           return field
       }
    var isLastPkg :Boolean = false
        set(value) { field = value }
        get() {
            // The getter always derives the flag from pkgSn bit 7, so a value assigned through the
            // setter is not what reads return.
            val str = pkgSn.removePrefix("0")
            val sn = when {
                str.isBlank() -> "0"
                else -> str
            }.toInt(16)

             return (sn and 0b1000_0000)==0b1000_0000
        }

    companion object{  //tip:如果只有一个包，无需拼包
        /**
         * 封装命令行
         * @param cmdOrder 命令内容
         */
        @JvmStatic
        fun reqCmdToPkg(cmdOrder:String, dataLen:Int=34 ,version: String = "01"): List<BlePackage> {
            val pkgList = mutableListOf<BlePackage>()
            val restLen = cmdOrder.length % dataLen
            // With dataLen 34, a 70-char command gives restLen 2 and pkgCount 3, with chunks of
            // 34, 34 and 2 chars; an empty command yields no frames.
            val pkgCount = cmdOrder.length / dataLen + if (restLen==0) 0 else 1
            fun getNowDataFromIndex(start:Int):String{
                val nowRestLen = when {
                    start == pkgCount - 1 -> {
                        if (restLen==0) dataLen else restLen
                    }
                    start < pkgCount - 1 -> dataLen
                    else -> throw IndexOutOfBoundsException()
                }
                return cmdOrder.substring(start*dataLen,start*dataLen+nowRestLen)
            }

            for (index in 0 until pkgCount){
                // Every frame but the last gets its plain index, and the last gets bit 7 set
                // whether or not it is full, so index 2 becomes "82".
                val sn = when {
                    index < pkgCount - 1 -> {   //sn   bit7为1时表示为最后一个包
                        Conversion.intToHexStr(index,2)
                    }
                    restLen!=0 -> {   //tip:如果只有一个包，无需拼包
                        Conversion.intToHexStr(index or 0b1000_0000,2)
                    }
                    else -> Conversion.intToHexStr(index or 0b1000_0000, 2)
                }

                val  data = getNowDataFromIndex(index)

                pkgList += BlePackage().apply {
                    pkgSn = sn
                    this.version = version
                    // The chunk goes through Conversion.adjustWidthBaseStr with width 34 before
                    // the CRC is taken, so the CRC covers the stored data rather than the raw
                    // chunk.
                    this.data = Conversion.adjustWidthBaseStr(data,34,true)
                    //crc8 基于协议版本、包序号、数据计算得到，为接收端校验所用，多包情况下，每一个包都会携带数据做CRC校验
                    val crc8Str = version + pkgSn + this.data
                    crc8 = CRC8Util.getCRC8FromHexStr(crc8Str)
                }
            }
            return pkgList
        }

        /**
         *  拆包
         */
        @Throws(
            CRC8VerifyException::class)
        @JvmStatic
        fun respDataToPkg(cmdOrder: String): BlePackage {
            // Only the length is checked here, and the CRC is not compared.
            if (cmdOrder.length != 40){
                throw CRC8VerifyException(cmdOrder, "ble数据不等于40")
            }
            return  BlePackage().apply {
                // Field offsets are 0-2 version, 2-4 sequence, 4-38 data and 38-40 CRC.
                version = cmdOrder.subSequence(0,2).toString()
                pkgSn = cmdOrder.substring(2,4)
                data = cmdOrder.substring(4,38)
                crc8 = cmdOrder.substring(38,40)
            }
        }

        @Throws(
            CRC8VerifyException::class)
        @JvmStatic
        fun respDataToPkg(cmdOrders: List<String>): List<BlePackage> {
            val pkgList= mutableListOf<BlePackage>()
            // The first string with a bad length aborts the whole list with its exception.
            cmdOrders.forEach {
                val blePackage = respDataToPkg(it)
                pkgList.add(blePackage)
            }
            return  pkgList
        }
    }

    /**
     * Recomputes the CRC over the same fields in the same order as reqCmdToPkg and compares the
     * two as strings.
     */
    fun verifyCrc8()  =  CRC8Util.getCRC8FromHexStr(version + pkgSn + data) == crc8

    fun toHexCmd ():String{  //v1: 长度为40个字符
        return version + pkgSn + data + crc8
    }
    fun toHexCmdToBytes ():ByteArray{  //v1: 长度为40个字符
        return Conversion.strHexToBytes(toHexCmd())
    }
}
