/*
 * Rebuilds one BLE message from its numbered fragments. The caller passes each fragment to hasNext
 * until it returns false, then calls getData once. Both methods share pkgsMap and are
 * synchronized. getData clears the map, so the next message starts empty.
 */
package com.mivirix.net.lan.ble.parser

import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.common.utils.toJson
import com.mivirix.net.lan.ble.pojo.BlePackage

/**
 * <p> ClassName:包名.BleAssemblyPkgParser.kt
 * <p> Description: Ble分包数据解析器
 */
class BleAssemblyPkgParser {

    private  val pkgsMap = mutableMapOf<Int, BlePackage>()

    @Synchronized
    fun hasNext(pkg: BlePackage) : Boolean {
        // The expected fragment count comes from pkgSn with bit 0x80 flipped; 0x82 gives 2. A
        // value of 0 clears any earlier fragments before this one is stored.
        val pkgSize = Conversion.byteStrToInt(pkg.pkgSn)
            .xor(0x80)

        if (pkgSize == 0) {
            destory()
        }
        if (!pkg.verifyCrc8()) {
            throw CRC8VerifyException(pkg.toHexCmd(), "CRC8验证错误,数据可能在传输过程中缺失")
        }
        pkgsMap[pkg.pkgIndex] = pkg
        if (pkg.isLastPkg) {
            // The map is keyed by pkgIndex, so a repeated index replaces the earlier fragment
            // instead of adding one. With pkgSize 2, exactly three distinct indices must be
            // present when the last fragment arrives.
            if(pkgsMap.size != pkgSize + 1) {
                throw BlePackageOrderConfusionExecption("包顺序错乱,返回的包顺序已经无法判断")
            }
            return false
        }
        return true
    }

    @Synchronized
    fun getData() : String {
        val builder = StringBuilder()

        // Sorting by pkgIndex puts the fragments back in order, even if they arrived out of order.
        val list = pkgsMap.values.sortedBy { it.pkgIndex}
        Lg.d("最终的Ble分包:${list.toJson()}")
        list.forEach {
            builder.append(it.data)
        }
        destory()

        return builder.toString()
    }

    fun destory(){
        pkgsMap.clear()
    }
}
