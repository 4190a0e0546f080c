/*
 * AssistBroadcastReceiver posts this 500 ms after a FINISH_ACTIVITY broadcast to close the
 * activity.
 */
package com.belvaren.massistant.widget;

final class FinishActivityTask implements Runnable{
    private AssistBroadcastReceiver receiver;

    FinishActivityTask(AssistBroadcastReceiver receiver){
        this.receiver = receiver;
    }
    @Override
    public final void run() {
        receiver.activity.finish();
    }
    
}
