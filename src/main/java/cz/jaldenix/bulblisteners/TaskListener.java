/*
 * Callbacks for background tasks, with result codes modelled on HTTP statuses plus 900 for
 * finished data processing. ERROR_UNAUTHORIZED and INVALID_CREDINTIALS share 401, so a receiver
 * cannot tell them apart by code.
 */
package cz.jaldenix.bulblisteners;

public interface TaskListener {
    public static final int BAD_REQUEST = 400;
    public static final int CREATED = 201;
    public static final int DATA_PROCESS_COMPLETED = 900;
    public static final int ERROR_EMAIL_CONFLICT = 409;
    public static final int ERROR_UNAUTHORIZED = 401;
    public static final int INVALID_CREDINTIALS = 401;
    public static final int NO_ERROR = 200;
    public static final int NO_ERROR_NO_UPDATE = 204;

    void taskMessage(Runnable task, String message);

    void threadComplete(Runnable task, int taskId, int resultCode, String resultMessage, String resultDetail, Object result);
}
