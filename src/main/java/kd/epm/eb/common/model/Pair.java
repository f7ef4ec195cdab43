/*
 * Generic serializable holder for two values, with public fields, value-based equality and a
 * bracketed string form.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public K p1;

    public V p2;

    public Pair(K p1, V p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <K, V> Pair<K, V> onePair(K key, V value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return p1;
    }

    public V getValue() {
        return p2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // Objects.equals treats two nulls as equal, so (null, null) pairs match, and type
        // parameters are not compared.
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals because both use the same two fields.
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
