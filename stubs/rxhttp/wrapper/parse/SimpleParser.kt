// Stand-in for RxHttp's SimpleParser (rxhttp.wrapper.parse): parses a response body as JSON of its type.
package rxhttp.wrapper.parse

import okhttp3.Response
import rxhttp.wrapper.utils.convert
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class SimpleParser<T> {
    @JvmField
    protected val mType: Type

    /** Takes the type from the subclass's type argument, e.g. `object : SimpleParser<List<Foo>>() {}`. */
    protected constructor() {
        mType = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }

    constructor(type: Type) {
        mType = type
    }

    @Throws(IOException::class)
    open fun onParse(response: Response): T = response.convert(mType)
}
