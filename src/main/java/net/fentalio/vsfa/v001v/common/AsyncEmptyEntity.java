package net.fentalio.vsfa.v001v.common;

/**
 * A reply whose Data is not read.
 */
public class AsyncEmptyEntity extends AsyncBaseEntity<Object>
{
}
