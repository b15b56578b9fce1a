/*
 * Declares a final class with no members in the Shizuku package.
 */
package com.bralavan.screenreader.shizuku;

public final class ShizukuConstants {}
