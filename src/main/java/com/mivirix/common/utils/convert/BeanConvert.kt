/*
 * Works by reflection over public methods only. Source getters (getX, or isX returning boolean)
 * are keyed by property name, and so are the target's one-parameter, non-static setters. Each
 * setter is then paired with a getter through importName. A type mismatch, a throwing getter or a
 * null value leaves that target property untouched.
 */
package com.mivirix.common.utils.convert

import com.mivirix.common.utils.convert.imp.ImportValue
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * <p>对象属性拷贝</p>
 * Copies each property of the source onto the target property of the same name (or the name that
 * its @ImportValue gives) whose setter takes the source value's type; null values are skipped.
 * [onAssign] hears the name, the old and the new value of each copied property.
 */
class BeanConvert {

    fun assign(target: Any?, source: Any?, onAssign: ((String, Any?, Any?) -> Unit)? = null) {
        if (target == null || source == null) return
        val getters = source.javaClass.methods.filter {
            // getClass is left out so it never becomes a property named "class".
            it.parameterCount == 0 && it.name != "getClass" && (it.name.length > 3 && it.name.startsWith("get") ||
                it.name.length > 2 && it.name.startsWith("is") && (it.returnType == java.lang.Boolean.TYPE || it.returnType == java.lang.Boolean::class.java))
        }.associateBy { it.name.substring(if (it.name.startsWith("is")) 2 else 3).replaceFirstChar { c -> c.lowercase() } }
        for ((name, setter) in setters(target.javaClass)) {
            val getter = getters[importName(target.javaClass, name)] ?: continue
            val value = try { getter.invoke(source) } catch (e: Exception) { continue } ?: continue
            val type = setter.parameterTypes[0]
            // invoke always returns boxed values, so primitive setter types are compared through
            // their boxed class: setAge(int) accepts an Integer.
            if (!type.isInstance(value) && !boxed(type).isInstance(value)) continue
            // The old value is read with the source getter of the target's own property name, and
            // only when the target is an instance of that getter's class. Otherwise old is null.
            val old = getters[name]?.takeIf { it.declaringClass.isInstance(target) }?.let {
                try { it.invoke(target) } catch (e: Exception) { null }
            }
            try {
                setter.invoke(target, value)
                onAssign?.invoke(name, old, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setters(clazz: Class<*>): Map<String, Method> = clazz.methods.filter {
        it.parameterCount == 1 && it.name.length > 3 && it.name.startsWith("set") && !Modifier.isStatic(it.modifiers)
    }.associateBy { it.name.substring(3).replaceFirstChar { c -> c.lowercase() } }

    private fun importName(clazz: Class<*>, name: String): String {
        var c: Class<*>? = clazz
        // The loop walks up the superclasses because declaredFields holds only each class's own
        // fields.
        while (c != null) {
            val field: Field? = c.declaredFields.firstOrNull { it.name == name }
            field?.getAnnotation(ImportValue::class.java)?.let { return it.name }
            c = c.superclass
        }
        return name
    }

    private fun boxed(type: Class<*>): Class<*> = when (type) {
        java.lang.Integer.TYPE -> Integer::class.java
        java.lang.Long.TYPE -> java.lang.Long::class.java
        java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
        java.lang.Double.TYPE -> java.lang.Double::class.java
        java.lang.Float.TYPE -> java.lang.Float::class.java
        java.lang.Short.TYPE -> java.lang.Short::class.java
        java.lang.Byte.TYPE -> java.lang.Byte::class.java
        java.lang.Character.TYPE -> Character::class.java
        else -> type
    }
}
