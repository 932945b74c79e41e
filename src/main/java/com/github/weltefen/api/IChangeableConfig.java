/*
 * A watchable configuration that also exposes its checksum and profile.
 */
package com.github.weltefen.api;

public interface IChangeableConfig extends IConfig, IChangeable {
    @Override
    String getName();

    String getMd5();

    String getProfile();
}
