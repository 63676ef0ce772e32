/*
 * Shows the native download state in the download service's notification: about once a second,
 * until the service is stopping or the thread is interrupted, it reads the bytes done and in all
 * and posts the notification update to the main thread.
 */
package unnamed;

import java.util.Locale;

import dev.norvanex.app.CkhDownloadService;

public final class DownloadThread extends Thread {
    private static final double MB = 1024 * 1024;

    private final CkhDownloadService service;

    public DownloadThread(CkhDownloadService service) {
        super("ckh-download");
        this.service = service;
    }

    @Override
    public void run() {
        while (!service.stopping && !isInterrupted()) {
            long[] state = CkhDownloadService.progress();
            long done = state[0];
            long total = state[1];
            // a total of 0 or less is not known yet: the bar stays indeterminate
            final int percent = total > 0 ? (int) (done * 100 / total) : -1;
            final String text = String.format(Locale.US, "%.1f / ", done / MB)
                    + (total > 0 ? String.format(Locale.US, "%.1f MB", total / MB) : "? MB");
            CkhDownloadService.mainHandler.post(() -> {
                // an update that arrives after stopWork would bring the foreground back
                if (!service.stopping) {
                    service.showProgress(percent, text);
                }
            });
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
