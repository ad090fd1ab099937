/*
 * Declares an empty final class with no fields or methods.
 */
package com.alrarel.bbrallycore;

public final class Placeholder {
}
