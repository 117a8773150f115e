/*
 * Sends the app's requests to the map server and keeps session and display settings in memory, all
 * inside one Kotlin object. Each public request method builds a small JSON body and passes it to
 * sendPostRequest. That method posts it in the background with version and session headers, and
 * the result comes back through an onResult lambda. login is the only place uid and token are
 * written, so later calls carry a real session only after a login reply with ret 0. The year and
 * label fields are process-wide values behind plain getters and setters, and no request here reads
 * them.
 */
package com.bradarel.historymap.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * 模型 API 请求帮助类
 */
object Api {
    // 模型游客登录 uid
    private var uid = ""
    // 模型游客登录 token
    private var token = ""
    // 模型当前设置年份
    private var year: Int = 0
    /**
     * year starts at 0 and changes only through setYear; login and changeYear take their own year
     * argument and never write this field. It lives only in memory, so it is back to 0 after a
     * process restart.
     */
    fun getYear(): Int {
        return year
    }
    fun setYear(year: Int) {
        Api.year = year
    }
    // 地图是否显示经纬网
    private var labelGraticule: Boolean = false
    /**
     * Each label flag uses the same pattern: a private Boolean that starts false, a getter and a
     * setter, with no other logic or side effects.
     */
    fun getLabelGraticule(): Boolean {
        return labelGraticule
    }
    fun setLabelGraticule(labelGraticule: Boolean) {
        Api.labelGraticule = labelGraticule
    }
    // 地图是否显示国家名称
    private var labelCountry: Boolean = false
    fun getLabelCountry(): Boolean {
        return labelCountry
    }
    fun setLabelCountry(labelCountry: Boolean) {
        Api.labelCountry = labelCountry
    }
    // 地图是否显示都城
    private var labelCapital: Boolean = false
    fun getLabelCapital(): Boolean {
        return labelCapital
    }
    fun setLabelCapital(labelCapital: Boolean) {
        Api.labelCapital = labelCapital
    }
    // 地图是否显示城市
    private var labelCity: Boolean = false
    fun getLabelCity(): Boolean {
        return labelCity
    }
    fun setLabelCity(labelCity: Boolean) {
        Api.labelCity = labelCity
    }
    // 地图是否显示關隘名称
    private var labelPass: Boolean = false
    fun getLabelPass(): Boolean {
        return labelPass
    }
    fun setLabelPass(labelPass: Boolean) {
        Api.labelPass = labelPass
    }
    // 地图是否显示山脉名称
    private var labelMountain: Boolean = false
    fun getLabelMountain(): Boolean {
        return labelMountain
    }
    fun setLabelMountain(labelMountain: Boolean) {
        Api.labelMountain = labelMountain
    }
    // 地图是否显示河流名称
    private var labelRiver: Boolean = false
    fun getLabelRiver(): Boolean {
        return labelRiver
    }
    fun setLabelRiver(labelRiver: Boolean) {
        Api.labelRiver = labelRiver
    }
    // 地图是否显示事件注记
    private var labelEvent: Boolean = false
    fun getLabelEvent(): Boolean {
        return labelEvent
    }
    fun setLabelEvent(labelEvent: Boolean) {
        Api.labelEvent = labelEvent
    }

    // 检查网络是否可用
    fun isNetworkAvailable(context: Context): Boolean {
        // Only the currently active network is examined; other connected networks are ignored.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        // Returns false when the capabilities are null, as with no active network. Otherwise it
        // returns true only for Wi-Fi or cellular transport, so a network that offers neither,
        // such as Ethernet alone, counts as unavailable.
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }

    /**
     * Post 请求
     */
    private fun sendPostRequest(context: Context, url: String, json: String, callback: Callback, isEnc: Boolean = true) {
        // Builds one POST and returns at once. The callback later runs on an OkHttp worker thread,
        // not the main thread, so any onResult that touches views must switch threads first.
        val client = OkHttpClient()
        // The version code goes in the Version-Code header and the name in Version-Name.
        val (versionCode, versionName) = Utils.getAppVersionInfo(context)
        val requestBody: RequestBody
        // isEnc defaults to true, so login, changeYear and getAnnos send a transformed text body.
        // Every method that passes false sends readable JSON instead.
        if (isEnc) {
            // The body comes from Utils.sm2Encrypt with GlobalConfig.pubKey and is sent with the
            // application/text type rather than application/json.
            val encBody = Utils.sm2Encrypt(json, GlobalConfig.pubKey)
            Log.d("Api", "encBody: $encBody")
            requestBody = encBody.toRequestBody("application/text; charset=utf-8".toMediaType())
        } else {
            requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        }

        // uid and token are read when the request is built. A call started before login's callback
        // has stored them carries whatever values were there before.
        val request = Request.Builder()
            .url(url)
            .addHeader("Version-Code", versionCode)
            .addHeader("Version-Name", versionName)
            .addHeader("uid", uid)
            .addHeader("token", token)
            .post(requestBody)
            .build()
        // Because the call is enqueued, transport problems reach callback.onFailure rather than
        // surfacing as exceptions from this method.
        client.newCall(request).enqueue(callback)
    }

    /**
     * 登录（游客）
     * year 地图年份
     */
    @Throws(JSONException::class)
    fun login(context: Context, year: Int, onResult: (JSONObject) -> Unit) {
        // The body holds type anonymous, the year as a number, and ts as the current epoch
        // milliseconds in string form, for example
        // {"type":"anonymous","year":1200,"ts":"<millis>"}.
        val json = JSONObject().apply {
            put("type", "anonymous")
            put("year", year)
            put("ts", System.currentTimeMillis().toString())
        }
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriLogin,
            json.toString(),
            object : Callback {
                // Failures in this file come back as JSON shaped like a server reply. ret -1 means
                // a transport failure, -2 a bad HTTP status with its code in msg, and -3 any
                // exception while reading or parsing.
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // Any status outside 200 to 299 stops here before the body is read, so the
                        // server's error content never reaches the caller.
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        // A missing body becomes an empty string, which JSONObject cannot parse,
                        // so that reply ends in the ret -3 branch.
                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        // A reply without ret also reads as -1, the same code onFailure uses, so
                        // only ret 0 counts as success. For example,
                        // {"ret":0,"data":{"uid":"u1","token":"t1"}} stores u1 and t1 for the
                        // headers of every later request.
                        if (jsonObject.optInt("ret", -1) == 0) {
                            uid = jsonObject.getJSONObject("data").getString("uid")
                            token = jsonObject.getJSONObject("data").getString("token")
                        }
                        // The whole server object is passed on whatever its ret, so callers must
                        // check ret themselves.
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        // onResult runs inside the try. If the caller's own lambda throws, the
                        // exception is caught here and onResult is called a second time with ret
                        // -3.
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            }
        )
    }

    /**
     * 修改地图年份
     */
    fun changeYear(context: Context, year: Int, onResult: (JSONObject) -> Unit) {
        // Unlike login, the year is sent as a string here. The body is still transformed because
        // isEnc keeps its default.
        val json = JSONObject().apply {
            put("year", year.toString())
            put("ts", System.currentTimeMillis().toString())
        }
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriChangeYear,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        // The reply is passed through unchanged. Neither Api.year nor uid and
                        // token are updated, even when ret is 0.
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            }
        )
    }

    /**
     * 获取地图年份注记
     */
    fun getAnnos(context: Context, year: Int, onResult: (String) -> Unit) {
        // The body is the fixed text "_", and it still goes through the encryption branch because
        // isEnc keeps its default.
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriAnno,
            "_",
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Every failure path delivers an empty string. Callers cannot tell a network
                    // error, a bad status or a non-zero ret apart from annotation text that is
                    // itself empty.
                    onResult("")
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult("")
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.optInt("ret", -1) == 0) {
                            // On ret 0 the result is data.text. If data or text is missing, this
                            // throws and also ends as an empty string.
                            onResult(jsonObject.getJSONObject("data").getString("text"))
                            return
                        }
                        onResult("")
                    } catch (e: Exception) {
                        onResult("")
                    }
                }
            }
        )
    }

    /**
     * 获取搜索提示列表
     */
    fun getSearchTips(context: Context, mode: String, key: String,  onResult: (JSONObject) -> Unit) {
        // mode and key come from the caller, while type is always sent empty and count is fixed at
        // 5. For example, mode "m" and key "han" give
        // {"mode":"m","type":"","key":"han","count":5}.
        val json = JSONObject().apply {
            put("mode", mode)
            put("type", "")
            put("key", key)
            put("count", 5)
        }
        // isEnc is passed as false, so this body goes out as plain JSON with the application/json
        // type.
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriSearchTips,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            },
            false
        )
    }

    /**
     * 获取搜索结果列表
     */
    fun getSearchResults(context: Context, key: String,  onResult: (JSONObject) -> Unit) {
        // Same body shape as getSearchTips, but mode is fixed to explore, so only key varies
        // between calls.
        val json = JSONObject().apply {
            put("mode", "explore")
            put("type", "")
            put("key", key)
            put("count", 5)
        }
        // Callback handling matches getSearchTips: the reply is passed through raw, with the
        // shared -1, -2 and -3 error objects.
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriSearchResult,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            },
            false
        )
    }

    /**
     * 获取地图搜索内容
     */
    fun getMapSearch(context: Context, key: String,  from: Int = 0,  onResult: (JSONObject) -> Unit) {
        // Asks for 20 items starting at from. Because from has a default and onResult comes last,
        // callers can write getMapSearch(ctx, key) { ... } to send from 0. Passing from = 20 sends
        // {"key":key,"count":20,"from":20} unchanged.
        val json = JSONObject().apply {
            put("key", key)
            put("count", 20)
            put("from", from)
        }
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriMapSearchResult,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            },
            false
        )
    }

    /**
     * 获取今日热点替代事件列表
     */
    fun getTodayEvents(context: Context, mode: String, onResult: (JSONObject) -> Unit) {
        // Sends only the caller's mode. The reply is forwarded untouched, and the error objects
        // match the other methods.
        val json = JSONObject().apply {
            put("mode", mode)
        }
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriTodayList,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            },
            false
        )
    }

    /**
     * 获取今日热点数据
     */
    fun getTodayDetail(context: Context, id: String, onResult: (JSONObject) -> Unit) {
        // The id is sent as a string under the key id. getTodayChapter builds exactly the same
        // body for a different endpoint.
        val json = JSONObject().apply {
            put("id", id)
        }
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriTodayDetail,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            },
            false
        )
    }

    /**
     * 获取今日热点章节信息
     */
    fun getTodayChapter(context: Context, id: String, onResult: (JSONObject) -> Unit) {
        // Same body as getTodayDetail; only the endpoint path from GlobalConfig differs.
        val json = JSONObject().apply {
            put("id", id)
        }
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriTodayChapter,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            },
            false
        )
    }

    /**
     * 获取搜索热搜列表
     */
    fun getSearchHots(context: Context, type: String, onResult: (JSONObject) -> Unit) {
        // Sends only type, as plain JSON, and forwards the raw reply, with the same -1, -2 and -3
        // objects on failure.
        val json = JSONObject().apply {
            put("type", type)
        }
        sendPostRequest(
            context,
            GlobalConfig.urlAPI + GlobalConfig.uriSearchHotsList,
            json.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onResult(JSONObject().apply {
                        put("ret", -1)
                        put("msg", "Network request failed: ${e.message}")
                    })
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            onResult(JSONObject().apply {
                                put("ret", -2)
                                put("msg", "Server error: ${response.code}")
                            })
                            return
                        }

                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        onResult(jsonObject)
                    } catch (e: Exception) {
                        onResult(JSONObject().apply {
                            put("ret", -3)
                            put("msg", "JSON parsing error: ${e.message}")
                        })
                    }
                }
            },
            false
        )
    }

}
