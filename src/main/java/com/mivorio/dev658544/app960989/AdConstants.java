/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.mivorio.dev658544.app960989;

public final class AdConstants {}
