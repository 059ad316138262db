/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.renlenex.youtoo.andserver.plugin.generator;

public final class GeneratorSupport {
}
