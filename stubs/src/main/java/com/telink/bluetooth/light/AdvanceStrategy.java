// Stand-in for the mesh library's command-sending strategy: a strategy gets each command and hands
// it on to its callback, which sends it.
package com.telink.bluetooth.light;

public abstract class AdvanceStrategy {
    protected Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public abstract boolean postCommand(byte opcode, int dst, byte[] params, int paramsLength, Object tag, boolean response, boolean priority);

    public abstract void onStart();

    public abstract void onStop();

    public interface Callback {
        boolean onCommandSampled(byte opcode, int dst, byte[] params, Object tag, int paramsLength);
    }
}
