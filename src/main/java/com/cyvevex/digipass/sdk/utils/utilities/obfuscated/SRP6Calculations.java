package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import org.bouncycastle.crypto.agreement.srp.SRP6Util;

/**
 * Static SRP-6 calculations (k, u, x, private values, public value checks).
 */
public class SRP6Calculations extends SRP6Util {
}
