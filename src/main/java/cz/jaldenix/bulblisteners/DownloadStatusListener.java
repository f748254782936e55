/*
 * Callbacks for a download starting, stopping, and changing its status text.
 */
package cz.jaldenix.bulblisteners;

public interface DownloadStatusListener {
    void downloadStart();

    void downloadStop();

    void textChanged(String text);
}
