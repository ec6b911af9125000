// Stand-in for afinal (net.tsz.afinal): written from this app's calls; not the library's code.
package net.tsz.afinal.http;

/**
 * Callbacks of a FinalHttp request, all delivered on the main thread. Each does nothing unless
 * overridden.
 */
public class AjaxCallBack<T> {

    /** Called once before the request is sent. */
    public void onStart() {
    }

    /** Download progress: count is the full length (bytes already on disk included), current the bytes held so far. */
    public void onLoading(long count, long current) {
    }

    /** The reply body (a String) or the downloaded File. */
    public void onSuccess(T t) {
    }

    /** t is the exception or null; errorNo is the HTTP status, or 0 when no reply came. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
