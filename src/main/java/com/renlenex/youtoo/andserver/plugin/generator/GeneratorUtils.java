/*
 * Declares an empty class with no fields or methods.
 */
package com.renlenex.youtoo.andserver.plugin.generator;

/**
 * Being final blocks subclassing, but the implicit public constructor still permits instances.
 */
public final class GeneratorUtils {
}
