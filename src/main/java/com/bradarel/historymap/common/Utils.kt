/*
 * Stateless helpers: a file-extension-to-MIME-type lookup, SM2 public-key encryption with Bouncy
 * Castle, an app version lookup, Chinese year labels and a large-screen check. sm2Encrypt calls
 * parsePublicKey to build a point on the sm2p256v1 curve, then encrypts the UTF-8 bytes and
 * returns hex. No state is kept between calls.
 */
package com.bradarel.historymap.common

import android.content.Context

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.util.encoders.Hex

object Utils {

    // 获取 MIME 类型
    fun getMimeType(filePath: String): String {
        // The first matching suffix wins and matching is case-sensitive, so "a.min.js" gives
        // text/javascript while "A.PNG" falls through to octet-stream.
        return when {
            filePath.endsWith(".html") -> "text/html"
            filePath.endsWith(".js") -> "text/javascript"
            filePath.endsWith(".css") -> "text/css"
            filePath.endsWith(".json") -> "application/json"
            filePath.endsWith(".png") -> "image/png"
            filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") -> "image/jpeg"
            filePath.endsWith(".gif") -> "image/gif"
            filePath.endsWith(".svg") -> "image/svg+xml"
            filePath.endsWith(".wasm") -> "application/wasm"
            else -> "application/octet-stream"
        }
    }

    // 公钥可为十六进制或 Base64 编码
    private fun parsePublicKey(publicKeyStr: String): ECPublicKeyParameters {
        // Curve, generator, order and cofactor of the named SM2 curve form the domain every
        // decoded point is checked against.
        val curveParams = ECNamedCurveTable.getByName("sm2p256v1")
        val domainParams = ECDomainParameters(
            curveParams.curve,
            curveParams.g,
            curveParams.n,
            curveParams.h
        )
        // A string of only hex digits is read two characters per byte; anything else is
        // Base64-decoded. decodePoint expects an encoded point, for example 65 bytes starting with
        // 0x04 for an uncompressed 256-bit key.
        val publicKeyPoint = if (publicKeyStr.matches("[A-Fa-f0-9]+".toRegex())) {
            val encoded = publicKeyStr.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            domainParams.curve.decodePoint(encoded)
        } else {
            val encoded = Base64.getDecoder().decode(publicKeyStr)
            domainParams.curve.decodePoint(encoded)
        }
        return ECPublicKeyParameters(publicKeyPoint, domainParams)
    }

    fun sm2Encrypt(plainText: String, publicKeyStr: String): String {
        val publicKeyParams = parsePublicKey(publicKeyStr)
        // C1C3C2 output is the ephemeral point C1, then the 32-byte SM3 digest C3, then ciphertext
        // C2 of plaintext length; a 5-byte plaintext yields 65+32+5 = 102 bytes, or 204 hex
        // characters.
        val cipher = SM2Engine(SM2Engine.Mode.C1C3C2)
        // A fresh random source per call makes repeated encryptions of the same text differ.
        cipher.init(true, ParametersWithRandom(publicKeyParams, SecureRandom()))
        val plainBytes = plainText.toByteArray(StandardCharsets.UTF_8)
        val cipherBytes = cipher.processBlock(plainBytes, 0, plainBytes.size)
        return Hex.toHexString(cipherBytes)
    }

    /**
     * 获取应用版本信息
     * @return Pair(versionCode, versionName)
     */
    fun getAppVersionInfo(context: Context): Pair<String, String> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode needs API level 28 or higher.
        val versionCode = packageInfo.longVersionCode.toString()
        // versionName can be null, in which case "1.0" is reported.
        val versionName = packageInfo.versionName ?: "1.0"
        return Pair(versionCode, versionName)
    }

    /**
     * There is no year zero: 0 gets its own label, 2024 gives "2024 年" and -221 gives "公元前 221 年".
     */
    fun formatYear(year: Int): String {
        return when {
            year == 0 -> "公元元年"
            year > 0 -> "$year 年"
            else -> "公元前 ${-year} 年"
        }
    }

    /**
     * 判断设备是否为平板电脑或可折叠屏手机（展开状态）
     * - 平板电脑通常屏幕宽度 >= 600dp
     * - 可折叠屏手机展开后宽度通常 >= 600dp
     * - 横屏状态下屏幕较大的设备也视为平板
     */
    fun isTabletOrFoldable(context: Context): Boolean {
        val configuration = context.resources.configuration
        // screenWidthDp is the width in the current orientation, so it changes when the device
        // rotates.
        val screenWidthDp = configuration.screenWidthDp
        val orientation = configuration.orientation
        
        // 方法1：屏幕宽度 >= 600dp 视为平板
        val isTabletByWidth = screenWidthDp >= 600
        
        // 方法2：横屏且屏幕尺寸类别为大屏及以上
        val isLargeScreen = (configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= 
            android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
        val isLandscape = orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        
        // Either test suffices: a 411dp-wide phone in portrait returns false, while an 800dp-wide
        // landscape phone passes the width test alone.
        return isTabletByWidth || (isLargeScreen && isLandscape)
    }
}
