// Stand-in for RxHttp's ParameterizedTypeImpl (rxhttp.wrapper.entity): builds a generic type such as
// HttpResult<T> at run time.
package rxhttp.wrapper.entity

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The owner type is always null, so equals matches only types that have no owner.
 */
class ParameterizedTypeImpl(private val raw: Type, private val args: Array<out Type>) : ParameterizedType {
    override fun getRawType() = raw
    override fun getActualTypeArguments(): Array<Type> = arrayOf(*args)
    override fun getOwnerType(): Type? = null
    override fun equals(other: Any?) =
        other is ParameterizedType && other.ownerType == null && raw == other.rawType && args.contentEquals(other.actualTypeArguments)
    override fun hashCode() = args.contentHashCode() xor raw.hashCode()
    override fun toString() = raw.typeName + args.joinToString(", ", "<", ">") { it.typeName }

    companion object {
        @JvmStatic
        operator fun get(rawType: Type, vararg actualTypeArguments: Type) = ParameterizedTypeImpl(rawType, actualTypeArguments)
    }
}
