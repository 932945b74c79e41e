/*
 * Listener registration contract; the boolean overload lets a caller ask for an immediate
 * notification on registration.
 */
package com.github.weltefen.api;

public interface IChangeable {

    void addListener(IChangeListener listener);

    void addListener(IChangeListener listener, boolean notifyNow);

    void removeListener(IChangeListener listener);

    void notifyListeners();
}
