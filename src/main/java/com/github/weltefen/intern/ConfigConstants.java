/*
 * Holds the default config-center HTTP endpoint and ZeroMQ subscription address.
 */
package com.github.weltefen.intern;

public final class ConfigConstants {

  public static String CMS_URL = "http://172.31.101.248:8002/cs/core";

  public static String ZERO_ADDRESS = "tcp://172.31.101.248:5563";

}
