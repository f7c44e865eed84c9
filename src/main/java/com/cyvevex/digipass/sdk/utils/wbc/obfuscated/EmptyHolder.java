/*
 * Declares a public class that has no fields, constructors or methods of its own.
 */
package com.cyvevex.digipass.sdk.utils.wbc.obfuscated;

public class EmptyHolder {}
