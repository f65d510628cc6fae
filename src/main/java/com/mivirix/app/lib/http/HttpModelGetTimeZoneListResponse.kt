/*
 * Specializes ResponseParse to a TimeZoneModelPo result without adding any members.
 */
package com.mivirix.app.lib.http

import com.mivirix.app.lib.http.parse.ResponseParse
import com.mivirix.app.lib.http.pojo.TimeZoneModelPo

class HttpModelGetTimeZoneListResponse : ResponseParse<TimeZoneModelPo>()
