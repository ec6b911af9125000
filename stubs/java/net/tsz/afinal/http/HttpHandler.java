// Stand-in for afinal (net.tsz.afinal): written from this app's calls; not the library's code.
package net.tsz.afinal.http;

/**
 * A running FinalHttp transfer. stop() ends it: the transfer stops at its next read and no
 * further callbacks are delivered.
 */
public class HttpHandler<T> {
    private volatile boolean stopped;

    public boolean isStop() {
        return stopped;
    }

    /**
     * Only sets the flag; unlike afinal's HttpHandler, this one runs no transfer to end.
     */
    public void stop() {
        stopped = true;
    }
}
