/*
 * Runs the clear-memory command for the working dialog. It sends A59801, waits for the reply, then
 * has the handler close this dialog and show the OK or Failed dialog.
 */
package com.bridavan.elmscantoyota;

class ClearMemoryRunnable implements Runnable {
    final UtilityFragment.Toyota_EFI_Clear_ECU_Memory_Dialog_1 dialog;

    ClearMemoryRunnable(UtilityFragment.Toyota_EFI_Clear_ECU_Memory_Dialog_1 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            synchronized(UtilityFragment.lock) {
                dialog.fragment.sendCommand("A59801");
                // A notify from setResponse on another thread has to take this lock, which wait()
                // releases, so a reply that arrives after the send is not lost.
                UtilityFragment.lock.wait();
            }
            dialog.fragment.handler.sendEmptyMessage(1);
            dialog.fragment.ecu.compilePID(dialog.fragment.pidCode, dialog.fragment.response);
            // Status 0 gives 255 (OK dialog); any other status gives 254 (Failed dialog).
            dialog.fragment.dialogState = dialog.fragment.ecu.getCompilePIDStatus() == 0 ? 255 : 254;
            dialog.fragment.handler.sendEmptyMessage(2);
        }
        catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
}
