package com.dorrirel.dynkotlins.extensions

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * True when type (a class, or a parameterized type's raw class) is clazz or extends it.
 */
fun isSubClassOf(type: Type, clazz: Class<*>): Boolean = when (type) {
    is Class<*> -> clazz.isAssignableFrom(type)
    is ParameterizedType -> isSubClassOf(type.rawType, clazz)
    else -> false
}
