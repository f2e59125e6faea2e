package tw.com.alvovik.light;

import com.telink.bluetooth.light.AdvanceStrategy;

public class MySampleAdvanceStrategy extends AdvanceStrategy {

    public static final String TAG = "AdvanceStrategy";

    /**
     * Hands the command straight to the callback.
     *
     * @param opcode       op code
     * @param dst          address
     * @param params       params
     * @param paramsLength
     * @param tag          tag
     * @param response
     * @param priority
     * @return the callback's result, or false without a callback
     */
    @Override
    public boolean postCommand(byte opcode, int dst, byte[] params, int paramsLength, Object tag, boolean response, boolean priority) {
        // Commands are only sampled, never sent from here; with no callback set the command is
        // dropped and false is returned.
        if (mCallback != null) {
            return mCallback.onCommandSampled(opcode, dst, params, tag, paramsLength);
        }
        return false;
    }

    /**
     * Nothing to start or stop, since this strategy keeps no timer or queue of its own.
     */
    @Override
    public void onStart() {
        
    }

    @Override
    public void onStop() {
        
    }
}
