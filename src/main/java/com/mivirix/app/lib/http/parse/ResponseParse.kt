/*
 * Parses an OkHttp response for RxHttp by converting the body into an HttpResult envelope around
 * the requested type and returning its info payload. Conversion failures and non-success ret codes
 * are thrown as HttpParseException. Each call also marks NetStatusManager as reachable. A ret of
 * "9" additionally starts a main-thread job that opens login, clears the stored token and toasts
 * the server's desc.
 */
package com.mivirix.app.lib.http.parse

import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.http.pojo.HttpResult
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getLoginInfo
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.common.state.manage.net.NetStatusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Response
import rxhttp.wrapper.entity.ParameterizedTypeImpl
import rxhttp.wrapper.parse.SimpleParser
import rxhttp.wrapper.utils.convert
import java.io.IOException
import java.lang.reflect.Type

/**
 * @describe 统一返回数据解析类
 */
open class ResponseParse<T> : SimpleParser<T> {

    protected constructor() : super()

    constructor(type: Type) : super(type)

    /**
     * 解析响应数据
     */
    @Throws(IOException::class)
    override fun onParse(response: Response): T {
        //当未联网之前可以联网，能请求接口说明当前处于有网环境
        if (!NetStatusManager.isEnableToInternet) {
            // Reaching onParse means a response arrived, so a previously cleared connectivity flag
            // is switched back on.
            NetStatusManager.isEnableToInternet = true
        }

        //以下代码是根据服务器返回的code等信息做的相应处理，如根据code判断请求是否成功以及其他逻辑
        val type: Type = ParameterizedTypeImpl[HttpResult::class.java, mType] //获取泛型类型
        val result: HttpResult<T> = try {
            response.convert(type) //解析为HttpResult
        } catch (e: Exception) {
            // Every conversion error becomes code "-2000000", keeping the HTTP status and the
            // original exception as cause.
            throw HttpParseException("-2000000", "http code error:${response.code}", response, response.code, e)
        }

        // Only ret "1" counts as success; any other value, including null, reaches the throw
        // below.
        if ("1" != result.ret) {
            //ret 为 9 时清空 token 并跳转登录
            if(result.ret == "9"){
                // The job is launched without waiting, so the exception below is thrown while
                // login navigation and token clearing are still pending on the main thread.
                GlobalScope.launch (Dispatchers.Main){
                    SkipUtils.skipToLogin(true)
                    val info = Repository.globalRepository.getLoginInfo()
                    info?.token = ""
                    if(info != null){
                        Repository.globalRepository.setLoginInfo(info)
                    }
                    ToastUtils.show(result.desc)
                }
            }
            //抛出自定义异常
            throw HttpParseException(result.ret, result.desc, response, response.code)
        }
        // On success info is asserted non-null, so a success envelope without info throws
        // NullPointerException instead of returning.
        return result.info!!
    }
}
