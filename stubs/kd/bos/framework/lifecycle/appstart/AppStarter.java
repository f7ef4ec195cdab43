/* Stand-in for the Cosmic platform (kd.bos): what an app runs when the platform starts it. */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
    void start();
}
