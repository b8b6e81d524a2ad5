/*
 * Declares an empty final class with no members, fields or behavior.
 */
package net.fentalio.vsfa.v008v.utils;

public final class AntiFraudHelper$$ExternalSyntheticApiModelOutline3 {}
