package com.bralavan.screenreader.shizuku;

import functions.EarconListener;

/**
 * A tweak keyed by its setting, with the action that applies it and the one that undoes it.
 */
public final class SettingToggle {
    /**
     * Also the stem of the "<key>_applied" flag kept by applyAll. Both actions receive a Context.
     */
    public final String key;
    public final EarconListener actionFn;
    public final EarconListener undoAction;

    public SettingToggle(String key, EarconListener actionFn, EarconListener undoAction) {
        this.key = key;
        this.actionFn = actionFn;
        this.undoAction = undoAction;
    }
}
