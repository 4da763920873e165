/*
 * Callback that receives a part id, a mode and optional strings.
 */
package ru.midelix;

public interface onSomeEventListener {
    public void someEvent(int partid,int mode, String... obj);
}
