// Stand-in for the coreprogress library, which is not served: transfer progress reported on the
// main thread. percent is the fraction done (0..1, 0 while the size is unknown) and speed is in
// bytes per second; totalBytes is -1 when the server gives no length.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {
    public ProgressUIListener() { }

    public void onUIProgressStart(long totalBytes) { }

    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public void onUIProgressFinish() { }
}
