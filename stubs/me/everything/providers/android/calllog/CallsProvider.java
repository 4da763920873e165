// Stand-in for the call-log library, which no registry serves: reads the device's call log
// through android.provider.CallLog.
package me.everything.providers.android.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each getCalls call queries the whole call log through the content resolver, copies every row's
 * date, duration, cached name, number and type into a Call, and returns the list wrapped in Data.
 */
public class CallsProvider {

    private final Context context;

    public CallsProvider(Context context) {
        this.context = context;
    }

    public Data getCalls() {
        List<Call> calls = new ArrayList<>();
        Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                Call call = new Call();
                call.callDate = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE));
                call.duration = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                call.name = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
                call.number = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                switch (c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE))) {
                    case CallLog.Calls.INCOMING_TYPE: call.type = Call.CallType.INCOMING; break;
                    case CallLog.Calls.OUTGOING_TYPE: call.type = Call.CallType.OUTGOING; break;
                    case CallLog.Calls.MISSED_TYPE: call.type = Call.CallType.MISSED; break;
                }
                calls.add(call);
            }
            c.close();
        }
        return new Data(calls);
    }

    public static class Data {
        private final List<Call> list;

        Data(List<Call> list) {
            this.list = list;
        }

        public List<Call> getList() {
            return list;
        }
    }
}
