/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.renlenex.youtoo.andserver.plugin.generator;

public final class GeneratorHelper {
}
