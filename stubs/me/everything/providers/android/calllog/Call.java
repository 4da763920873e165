// Stand-in for the call-log library, which no registry serves: one call of the device's call log.
package me.everything.providers.android.calllog;

public class Call {

    public enum CallType { INCOMING, OUTGOING, MISSED }

    public long callDate;
    public CallType type;
    public long duration;
    public String name;
    public String number;
}
