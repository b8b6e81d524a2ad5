package net.fentalio.vsfa.v001v.common;

import java.util.HashMap;

/**
 * A HashMap the screens keep their entered values in.
 */
public class HashMapObservable<K, V> extends HashMap<K, V>
{
}
