/*
 * Specializes ResponseParse to a JSONObject result without adding any members.
 */
package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.parse.ResponseParse

class HttpModelGetUserInfoResponse : ResponseParse<JSONObject>()
