package com.evvelin.util;

/**
 * A mutable boolean, passed to methods that report a second result through it.
 */
public class BooleanWrapper {
    private boolean boolVal;

    public BooleanWrapper(boolean boolVal) {
        this.boolVal = boolVal;
    }

    public boolean isBoolVal() {
        return boolVal;
    }

    public void setBoolVal(boolean boolVal) {
        this.boolVal = boolVal;
    }
}
