// Stand-in for the SMS code SDK's event callback.
package cn.smssdk;

public abstract class EventHandler {

    /**
     * event is SMSSDK.EVENT_*, result SMSSDK.RESULT_*; data is the phone number the event was for.
     */
    public abstract void afterEvent(int event, int result, Object data);
}
