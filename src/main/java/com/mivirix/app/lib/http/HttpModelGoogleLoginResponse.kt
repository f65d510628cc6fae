/*
 * Specializes ResponseParse to a LoginPo result without adding any members.
 */
package com.mivirix.app.lib.http

import com.mivirix.app.lib.http.parse.ResponseParse
import com.mivirix.app.lib.http.pojo.LoginPo

class HttpModelGoogleLoginResponse : ResponseParse<LoginPo>()
