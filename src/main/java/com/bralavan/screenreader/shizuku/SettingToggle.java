package com.bralavan.screenreader.shizuku;

import kotlin.jvm.functions.Function1;

/**
 * A tweak keyed by its setting, with the action that applies it and the one that undoes it.
 */
public final class SettingToggle {
    /**
     * Also the stem of the "<key>_applied" flag kept by applyAll. Both actions receive a Context.
     */
    public final String key;
    public final Function1 actionFn;
    public final Function1 undoAction;

    public SettingToggle(String key, Function1 actionFn, Function1 undoAction) {
        this.key = key;
        this.actionFn = actionFn;
        this.undoAction = undoAction;
    }
}
