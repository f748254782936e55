/*
 * Callbacks that deliver a fetched list, a single item or a downloaded file, each with a follow-up
 * Runnable.
 */
package cz.jaldenix.bulblisteners;

import java.util.List;

public interface DataReadyListener {
    void dataListReady(Runnable nextStep, List<?> list);

    void dataItemReady(Runnable nextStep, Object item);

    void fileReady(Runnable nextStep, String downloadDir, String filename);
}
