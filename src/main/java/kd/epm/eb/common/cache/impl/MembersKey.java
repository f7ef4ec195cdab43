/*
 * An immutable composite key over an ordered array of values. Keys are compared element by element
 * with Arrays.equals, and the hash is computed once at construction.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 成员组合键：按顺序的一组成员编码（查询结果行另以首位存值），不可变，可作 Map 的键
 */
public final class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] keys;

    private final int hash;

    public MembersKey(Object... numbers) {
        // A null array gives an empty key; the array is copied, so later changes to the caller's
        // array cannot alter the key or its stored hash. For example, new MembersKey("A", "B")
        // equals another new MembersKey("A", "B").
        this.keys = numbers == null ? new Object[0] : numbers.clone();
        this.hash = Arrays.hashCode(keys);
    }

    /** 成员编码（副本） */
    public Object[] getKeys() {
        // A copy, so callers cannot change the key's contents.
        return keys.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MembersKey)) {
            return false;
        }
        MembersKey other = (MembersKey) o;
        // The stored hashes are compared first, so most unequal keys are rejected before the
        // arrays are compared.
        return hash == other.hash && Arrays.equals(keys, other.keys);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
