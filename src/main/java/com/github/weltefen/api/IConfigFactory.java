/*
 * Name-keyed registry of changeable configurations; getConfig overloads can attach a listener and
 * choose whether a missing name gets created.
 */
package com.github.weltefen.api;

import java.util.List;

public interface IConfigFactory {

    List<IChangeableConfig> getAllConfig();

    IChangeableConfig getConfig(String name);

    IChangeableConfig getConfig(String name, IChangeListener listener);

    IChangeableConfig getConfig(String name, IChangeListener listener, boolean createIfMissing);

    boolean hasConfig(String name);

    IChangeableConfig getConfigNotCreate(String name);

    IChangeableConfig addConfig(IChangeableConfig config);
}
