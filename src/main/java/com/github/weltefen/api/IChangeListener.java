/*
 * Callback that receives the new configuration object after a change.
 */
package com.github.weltefen.api;

public interface IChangeListener {
    void changed(IConfig newConfig);
}
