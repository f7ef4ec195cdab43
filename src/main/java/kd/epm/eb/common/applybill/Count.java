/*
 * Mutable int holder that lets code inside a lambda, which can capture only effectively final
 * locals, still change a count.
 */
package kd.epm.eb.common.applybill;

/**
 * 可在 lambda 中累加的计数器
 */
public class Count {

    private int count;

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addOne() {
        count++;
    }

    public void add(int num) {
        count += num;
    }
}
