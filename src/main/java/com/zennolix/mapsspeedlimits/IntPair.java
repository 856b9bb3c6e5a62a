/*
 * Mutable pair of two int fields, both set by the constructor and writable afterwards.
 */
package com.zennolix.mapsspeedlimits;

final class IntPair
{
    public int first;
    public int second;
    public IntPair(int first, int second)
    {
        this.first = first;
        this.second = second;
    }
}
