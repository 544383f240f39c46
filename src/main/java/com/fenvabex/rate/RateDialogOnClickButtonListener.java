package com.fenvabex.rate;

public interface RateDialogOnClickButtonListener {
    /**
     * @param which 1 rate, 3 close, 4 cancel
     */
    void onClickButton(int which);
}
